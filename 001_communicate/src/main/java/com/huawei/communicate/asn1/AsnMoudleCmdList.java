/*
 * Holds a sequence of AsnMoudleCmdNode elements in a Vector and converts it to and from a SEQUENCE
 * OF encoding, one node after another. serialize, print and the copy constructor cast each element
 * to AsnMoudleCmdNode, so any other object added to the list causes a ClassCastException there.
 */
package com.huawei.communicate.asn1;

public class AsnMoudleCmdList extends java.util.Vector implements net.commustru.fstru.FStruct {

  public AsnMoudleCmdList() {
  }

  public AsnMoudleCmdList(AsnMoudleCmdList arg) {
    super();
    java.util.Enumeration e = arg.elements();
    while (e.hasMoreElements()) {
      // Adds the same node references to the new list; the nodes themselves are not copied.
      addElement((AsnMoudleCmdNode) (AsnMoudleCmdNode) e.nextElement());
    }
  }

  public void serialize(net.commustru.fstru.Encoder enc) throws net.commustru.fstru.FStruException {
    int seq_of_nr = enc.serializeSequenceOf();
    java.util.Enumeration e = elements();
    while (e.hasMoreElements()) {
      ((AsnMoudleCmdNode) (AsnMoudleCmdNode) e.nextElement()).serialize(enc);
    }
    enc.finishedBy(seq_of_nr);
  }

  public void deserialize(net.commustru.fstru.Decoder dec) throws net.commustru.fstru.FStruException {
    int seq_of_nr = dec.deserializeSequenceOf();
    // Reads nodes until finishedBy reports the end of the sequence. An empty encoding adds
    // nothing, and decoded nodes go after any elements already in the list.
    while (dec.finishedBy(seq_of_nr) == false) {
      AsnMoudleCmdNode tmp = new AsnMoudleCmdNode();
      tmp.deserialize(dec);
      addElement(tmp);
    }
  }

  public void print(java.io.PrintStream os, int indent) {
    // Puts a comma and newline before every element except the first, and only a newline after the
    // last. An empty list prints just the header line followed by the closing brace.
    boolean nonePrinted = true;
    os.println("{ -- SEQUENCE OF --");
    java.util.Enumeration e = elements();
    while (e.hasMoreElements()) {
      if (nonePrinted == false)
        os.println(',');
      nonePrinted = false;
      for (int ii = 0; ii < indent + 2; ii++)
        os.print(' ');
      ((AsnMoudleCmdNode) (AsnMoudleCmdNode) e.nextElement()).print(os, indent + 2);
      if (e.hasMoreElements() == false)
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
