/*
 * Stores an ordered list of AsnEMGroup values in a Vector and writes or reads it as a sequence-of
 * structure through the fstru Encoder and Decoder. Serialization opens the sequence, writes each
 * element in list order, then closes it with the number the encoder returned. Deserialization
 * reads elements until the decoder reports that same sequence finished. The print methods render a
 * nested text form, and toString captures that text as a string.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class AsnAllEMGroup extends Vector implements FStruct
{
    public AsnAllEMGroup()
    {
        super();
    }

    public AsnAllEMGroup(AsnAllEMGroup arg)
    {
        // Adds the same element objects rather than copies, and the cast makes any entry that is
        // not an AsnEMGroup fail with ClassCastException.
        Enumeration e = arg.elements();
        while (e.hasMoreElements())
            addElement((AsnEMGroup)e.nextElement());
    }
    
    public void serialize(Encoder enc) throws FStruException
    {
        int seq_of_nr = enc.serializeSequenceOf();
        Enumeration e = elements();
        while (e.hasMoreElements())
            ((AsnEMGroup)e.nextElement()).serialize(enc);
        enc.finishedBy(seq_of_nr);
    }
    
    public void deserialize(Decoder dec) throws FStruException
    {
        int seq_of_nr = dec.deserializeSequenceOf();
        // New elements are appended after any already in the vector, so a reused instance keeps
        // its old entries.
        while (!dec.finishedBy(seq_of_nr)) {
            AsnEMGroup tmp = new AsnEMGroup();
            tmp.deserialize(dec);
            addElement(tmp);
        }
    }

    public void print(PrintStream os, int indent)
    {
        boolean nonePrinted = true;
        os.println("{ -- SEQUENCE OF --");
        Enumeration e = elements();
        while (e.hasMoreElements()) {
            if (!nonePrinted) os.println(',');
            nonePrinted = false;
            for (int ii = 0; ii < (indent + 2); ii++) os.print(' ');
            ((AsnEMGroup)e.nextElement()).print(os, indent + 2);
            if (!e.hasMoreElements()) os.println();
        }
        for (int ii = 0; ii < indent; ii++) os.print(' ');
        os.print('}');
    }

    public void print(PrintStream os)
    {
        print(os, 0);
    }

    public String toString()
    {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        print(ps);
        ps.close();
        return baos.toString();
    }
}
