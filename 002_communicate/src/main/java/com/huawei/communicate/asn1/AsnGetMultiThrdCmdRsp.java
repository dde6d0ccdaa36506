/*
 * Pairs an integer result with a list of command-thread numbers as a two-member sequence.
 * serialize, deserialize and print all handle result first and then the list, which does its own
 * encoding, decoding and printing.
 */
package com.huawei.communicate.asn1;

public class AsnGetMultiThrdCmdRsp implements net.commustru.fstru.FStruct {

  public int result;
  /**
   * Set when the object is created, so deserialize and print can call the list without a null
   * check.
   */
  public AsnNemgrCmdThrdNumList nemgrCmdThrdList = new AsnNemgrCmdThrdNumList();

  public AsnGetMultiThrdCmdRsp() {
  }

  public AsnGetMultiThrdCmdRsp(AsnGetMultiThrdCmdRsp arg) {
    result = arg.result;
    // Makes a new list object from arg's list through its copy constructor instead of sharing the
    // reference.
    nemgrCmdThrdList = new AsnNemgrCmdThrdNumList(arg.nemgrCmdThrdList);
  }

  public void serialize(net.commustru.fstru.Encoder enc) throws net.commustru.fstru.FStruException {
    int seq_nr = enc.serializeSequence();
    enc.serializeInteger(result);
    nemgrCmdThrdList.serialize(enc);
    enc.finishedBy(seq_nr);
  }

  public void deserialize(net.commustru.fstru.Decoder dec) throws net.commustru.fstru.FStruException {
    int seq_nr = dec.deserializeSequence();
    result = dec.deserializeIntegerAsInt();
    // The list reads its own items; result must be read first so the order matches serialize.
    nemgrCmdThrdList.deserialize(dec);
    dec.finishedBy(seq_nr);
  }

  public void print(java.io.PrintStream os, int indent) {
    os.println("{ -- SEQUENCE --");
    for (int ii = 0; ii < indent + 2; ii++)
      os.print(' ');
    os.print("result = ");
    os.print(result);
    os.println(',');
    for (int ii = 0; ii < indent + 2; ii++)
      os.print(' ');
    os.print("nemgrCmdThrdList = ");
    nemgrCmdThrdList.print(os, indent + 2);
    os.println();
    for (int ii = 0; ii < indent; ii++)
      os.print(' ');
    os.print('}');
  }

  public void print(java.io.PrintStream os) {
    print(os, 0);
  }

  public String toString() {
    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
    java.io.PrintStream ps = new java.io.PrintStream(baos);
    print(ps);
    ps.close();
    return baos.toString();
  }
}
