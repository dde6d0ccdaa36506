/*
 * Holds an ASN.1 SEQUENCE OF name/value pairs in a raw Vector, and casts each element to
 * AsnNameValue as it is used. serialize writes the elements in Vector order inside one SEQUENCE
 * OF. deserialize reads elements until the decoder reports the end and appends them. print lays
 * the elements out one per indented line.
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

public class AsnNameList extends Vector implements FStruct
{
    public AsnNameList()
    {}
    
    /**
     * The new list holds the same AsnNameValue objects as v, not copies, so changing an element
     * through one list also changes it in the other.
     */
    public AsnNameList(AsnNameList v)
    {
        Enumeration e = v.elements();
        while(e.hasMoreElements()){
            addElement((AsnNameValue)((AsnNameValue)e.nextElement()));
        }
    }
    
    public void serialize(Encoder enc)
        throws FStruException
    { // SEQUENCE OF serializing method
        
        int seq_of_nr;
        
        seq_of_nr = enc.serializeSequenceOf();
        Enumeration e = elements();
        // Any element that is not an AsnNameValue causes a ClassCastException here.
        while(e.hasMoreElements()){
            ((AsnNameValue)e.nextElement()).serialize(enc);
        }
        
        enc.finishedBy(seq_of_nr);
    }
    
    public void deserialize(Decoder dec)
        throws FStruException
    { // SEQUENCE OF deserializing method
        
        int seq_of_nr;
        
        // Elements are appended, so deserializing into a non-empty list keeps the earlier elements
        // ahead of the decoded ones.
        seq_of_nr = dec.deserializeSequenceOf();
        // finishedBy serves as the loop test: decoding continues until it reports that the
        // SEQUENCE OF opened above is complete, and an empty encoded list adds nothing.
        while(!dec.finishedBy(seq_of_nr)) {
            AsnNameValue tmp = new AsnNameValue();
            tmp.deserialize(dec);
            addElement(tmp);
        }
    }
    
    public void print(PrintStream os, int ii)
    { // SEQUENCE OF printing method
        boolean non_printed = true;
        
        os.println("{ -- SEQUENCE OF --");
        Enumeration e = elements();
        while(e.hasMoreElements()){
            // A comma goes before every element except the first; for two elements the output is
            // the header, element one followed by ",", element two, then a newline after the last
            // element.
            if (!non_printed) os.println(',');
            non_printed = false;
            for (int jj=0;jj<(ii+2);jj++) os.print(' ');
            ((AsnNameValue)e.nextElement()).print(os,ii+2);
            if (!e.hasMoreElements()) os.println();
        }
        // For an empty list the loop prints nothing, so the output is just the header line and
        // "}".
        for (int jj=0;jj<ii;jj++) os.print(' ');
        os.print('}');
    }
    
    public void print(PrintStream os) {
        print(os,0);
    }
    
    public String toString()
        /* ByteArrayOutputStream version of print() */
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        print(ps);
        ps.close();
        
        return(baos.toString());
    }
} // class AsnNameList
