/*
 * Encodes, decodes and pretty-prints a response made of an integer result, a device-ID list and
 * two optional package counters. serialize writes the members in a fixed order and deserialize
 * reads them back in that same order, so the two methods must change together. The counters use
 * INVALID to mean "absent": serialize skips them, print hides them, and a new object starts with
 * both unset.
 */
package com.huawei.communicate.asn1;

public class AsnGetDevOwnerRsp implements net.commustru.fstru.FStruct {

  public int result;
  public AsnDevIDListOfNEMgrList devOwnerList = new AsnDevIDListOfNEMgrList();
  /*
   * This constant indicates that a value is invalid.
   */
  public final static int INVALID = -1;
  /**
   * Stays INVALID unless a caller, the copy constructor or deserialize sets it, so a counter equal
   * to -1 is never written by serialize.
   */
  public int currentPkgCnt = INVALID;
  public int totalPkgCnt = INVALID;

  public AsnGetDevOwnerRsp() {
  }

  public AsnGetDevOwnerRsp(AsnGetDevOwnerRsp arg) {
    result = arg.result;
    // Creates a new list object through its copy constructor instead of sharing arg's reference.
    devOwnerList = new AsnDevIDListOfNEMgrList(arg.devOwnerList);
    if ( arg.currentPkgCnt != INVALID)
      currentPkgCnt = arg.currentPkgCnt;
    if ( arg.totalPkgCnt != INVALID)
      totalPkgCnt = arg.totalPkgCnt;
  }

  public void serialize(net.commustru.fstru.Encoder enc) throws net.commustru.fstru.FStruException {
    int seq_nr = enc.serializeSequence();
    enc.serializeInteger(result);
    devOwnerList.serialize(enc);
    // Each counter is written under its own implicit tag, built from (2, 0) and (2, 1), which lets
    // the decoder tell which counters were sent.
    if (currentPkgCnt != INVALID) {
      enc.setNextImplicit(net.commustru.fstru.Encoder.buildTag(2, 0));
      enc.serializeInteger(currentPkgCnt);
    }
    if (totalPkgCnt != INVALID) {
      enc.setNextImplicit(net.commustru.fstru.Encoder.buildTag(2, 1));
      enc.serializeInteger(totalPkgCnt);
    }
    enc.finishedBy(seq_nr);
  }

  public void deserialize(net.commustru.fstru.Decoder dec) throws net.commustru.fstru.FStruException {
    int seq_nr = dec.deserializeSequence();
    result = dec.deserializeIntegerAsInt();
    devOwnerList.deserialize(dec);
    // A counter is read only when isNextOptional returns false for its tag. Otherwise the field
    // keeps its current value: INVALID on a new object, or an earlier value on a reused one.
    if ( dec.isNextOptional(net.commustru.fstru.Decoder.buildTag(2, 0)) == false) {
      dec.setNextImplicit(net.commustru.fstru.Decoder.buildTag(2, 0));
      currentPkgCnt = dec.deserializeIntegerAsInt();
    }
    if ( dec.isNextOptional(net.commustru.fstru.Decoder.buildTag(2, 1)) == false) {
      dec.setNextImplicit(net.commustru.fstru.Decoder.buildTag(2, 1));
      totalPkgCnt = dec.deserializeIntegerAsInt();
    }
    dec.finishedBy(seq_nr);
  }

  /**
   * Writes a brace-delimited block with members at indent + 2 spaces and the closing brace at
   * indent, with no newline after it, so a caller can nest the block after a "name = " prefix.
   */
  public void print(java.io.PrintStream os, int indent) {
    os.println("{ -- SEQUENCE --");
    for (int ii = 0; ii < indent + 2; ii++)
      os.print(' ');
    os.print("result = ");
    os.print(result);
    os.println(',');
    for (int ii = 0; ii < indent + 2; ii++)
      os.print(' ');
    os.print("devOwnerList = ");
    devOwnerList.print(os, indent + 2);
    os.println(',');
    if (currentPkgCnt != INVALID) {
      for (int ii = 0; ii < indent + 2; ii++)
        os.print(' ');
      os.print("currentPkgCnt = ");
      os.print(currentPkgCnt);
      os.println(',');
    }
    if (totalPkgCnt != INVALID) {
      for (int ii = 0; ii < indent + 2; ii++)
        os.print(' ');
      os.print("totalPkgCnt = ");
      os.print(totalPkgCnt);
      os.println();
    }
    for (int ii = 0; ii < indent; ii++)
      os.print(' ');
    os.print('}');
  }

  public void print(java.io.PrintStream os) {
    print(os, 0);
  }

  public String toString() {
    // Renders print(os) into an in-memory buffer and returns that text, decoded with the platform
    // default charset.
    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
    java.io.PrintStream ps = new java.io.PrintStream(baos);
    print(ps);
    ps.close();
    return baos.toString();
  }
}
