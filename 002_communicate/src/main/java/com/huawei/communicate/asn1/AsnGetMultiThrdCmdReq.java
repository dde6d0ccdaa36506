/*
 * Carries a single user ID as a one-member sequence, with matching serialize and deserialize
 * methods, indented printing, and a toString built on print.
 */
package com.huawei.communicate.asn1;

public class AsnGetMultiThrdCmdReq implements net.commustru.fstru.FStruct {

  public int userID;

  public AsnGetMultiThrdCmdReq() {
  }

  public AsnGetMultiThrdCmdReq(AsnGetMultiThrdCmdReq arg) {
    userID = arg.userID;
  }

  public void serialize(net.commustru.fstru.Encoder enc) throws net.commustru.fstru.FStruException {
    int seq_nr = enc.serializeSequence();
    // serialize and deserialize must stay aligned: exactly one integer sits between the sequence
    // start and finishedBy.
    enc.serializeInteger(userID);
    enc.finishedBy(seq_nr);
  }

  public void deserialize(net.commustru.fstru.Decoder dec) throws net.commustru.fstru.FStruException {
    int seq_nr = dec.deserializeSequence();
    // Decodes the integer straight into an int field, so the wire value must fit the int range.
    userID = dec.deserializeIntegerAsInt();
    dec.finishedBy(seq_nr);
  }

  public void print(java.io.PrintStream os, int indent) {
    os.println("{ -- SEQUENCE --");
    for (int ii = 0; ii < indent + 2; ii++)
      os.print(' ');
    os.print("userID = ");
    os.print(userID);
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
