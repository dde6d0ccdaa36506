/*
 * Encodes, decodes and prints a request holding a required integer device type and three optional
 * members: an integer NE ID, an octet-string address and a name list. A null value marks an
 * optional member as absent. serialize writes only the non-null members, each under its own
 * implicit tag, and deserialize fills them back in the same order. print calls devType.toString()
 * without a null check, so devType must be set before printing.
 */
package com.huawei.communicate.asn1;

import java.math.BigInteger;

public class AsnGetNEMgrSupportDevTypeReq implements net.commustru.fstru.FStruct {

  /**
   * A required member, written first and without a tag, so it has no absent state on the wire.
   */
  public BigInteger devType;
  public BigInteger neID = null;
  public byte ipAddr[] = null;
  public AsnNameList nameList = null;

  public AsnGetNEMgrSupportDevTypeReq() {
  }

  public AsnGetNEMgrSupportDevTypeReq(AsnGetNEMgrSupportDevTypeReq arg) {
    // The BigInteger fields are shared by reference, which causes no problem because BigInteger is
    // immutable. The byte array below is copied, so the two objects never share a buffer.
    devType = arg.devType;
    if ( arg.neID != null)
      neID = arg.neID;
    if ( arg.ipAddr != null) {
      ipAddr = new byte[arg.ipAddr.length];
      System.arraycopy(arg.ipAddr, 0, ipAddr, 0, arg.ipAddr.length);
    }
    if ( arg.nameList != null)
      nameList = new AsnNameList(arg.nameList);
  }

  public void serialize(net.commustru.fstru.Encoder enc) throws net.commustru.fstru.FStruException {
    int seq_nr = enc.serializeSequence();
    enc.serializeInteger(devType);
    if (neID != null) {
      enc.setNextImplicit(net.commustru.fstru.Encoder.buildTag(2, 0));
      enc.serializeInteger(neID);
    }
    if (ipAddr != null) {
      // Tags built from (2, 0), (2, 1) and (2, 2) tell the optional members apart, and deserialize
      // checks the same tags in the same order.
      enc.setNextImplicit(net.commustru.fstru.Encoder.buildTag(2, 1));
      enc.serializeOctetString(ipAddr);
    }
    if (nameList != null) {
      enc.setNextImplicit(net.commustru.fstru.Encoder.buildTag(2, 2));
      nameList.serialize(enc);
    }
    enc.finishedBy(seq_nr);
  }

  public void deserialize(net.commustru.fstru.Decoder dec) throws net.commustru.fstru.FStruException {
    int seq_nr = dec.deserializeSequence();
    devType = dec.deserializeInteger();
    if ( dec.isNextOptional(net.commustru.fstru.Decoder.buildTag(2, 0)) == false) {
      dec.setNextImplicit(net.commustru.fstru.Decoder.buildTag(2, 0));
      neID = dec.deserializeInteger();
    }
    if ( dec.isNextOptional(net.commustru.fstru.Decoder.buildTag(2, 1)) == false) {
      dec.setNextImplicit(net.commustru.fstru.Decoder.buildTag(2, 1));
      ipAddr = dec.deserializeOctetString();
    }
    // The list is created only when its tag is found, so nameList stays null when that member is
    // absent. neID and ipAddr likewise keep their earlier value when absent.
    if ( dec.isNextOptional(net.commustru.fstru.Decoder.buildTag(2, 2)) == false) {
      nameList = new AsnNameList();
      dec.setNextImplicit(net.commustru.fstru.Decoder.buildTag(2, 2));
      nameList.deserialize(dec);
    }
    dec.finishedBy(seq_nr);
  }

  public void print(java.io.PrintStream os, int indent) {
    os.println("{ -- SEQUENCE --");
    for (int ii = 0; ii < indent + 2; ii++)
      os.print(' ');
    os.print("devType = ");
    os.print(devType.toString());
    os.println(',');
    if (neID != null) {
      for (int ii = 0; ii < indent + 2; ii++)
        os.print(' ');
      os.print("neID = ");
      os.print(neID.toString());
      os.println(',');
    }
    if (ipAddr != null) {
      for (int ii = 0; ii < indent + 2; ii++)
        os.print(' ');
      os.print("ipAddr = ");
      // FStruFormat.convertToString turns the raw address bytes into readable text, rather than
      // printing the array reference.
      os.print(net.commustru.util.FStruFormat.convertToString(ipAddr));
      os.println(',');
    }
    if (nameList != null) {
      for (int ii = 0; ii < indent + 2; ii++)
        os.print(' ');
      os.print("nameList = ");
      nameList.print(os, indent + 2);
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
    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
    java.io.PrintStream ps = new java.io.PrintStream(baos);
    print(ps);
    ps.close();
    return baos.toString();
  }
}
