/*
 * Models an ASN.1 SEQUENCE of two octet strings, name then value, and converts it to and from the
 * wire with a caller-supplied Encoder and Decoder. The write and read methods handle name before
 * value. print and toString produce an indented text form of the same two fields.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;
import net.commustru.util.FStruFormat;

public class AsnNameValue implements FStruct
{
    public byte [] name; // OCTET STRING
    public byte [] value; // OCTET STRING
    
    public AsnNameValue()
    {}
    
    /**
     * Both o.name and o.value must be non-null; each array is copied so the copy and o share no
     * bytes.
     */
    public AsnNameValue(AsnNameValue o)
    {
        name = new byte[o.name.length];
        System.arraycopy(o.name,0,name,0,o.name.length);
        value = new byte[o.value.length];
        System.arraycopy(o.value,0,value,0,o.value.length);
        
    }
    
    public void serialize(Encoder enc)
        throws FStruException
    { // SEQUENCE serializing method
        
        int seq_nr;
        
        // The returned number marks this SEQUENCE and must be passed to finishedBy after the two
        // strings are written.
        seq_nr = enc.serializeSequence();
        enc.serializeOctetString(name);
        enc.serializeOctetString(value);
        
        enc.finishedBy(seq_nr);
    }
    
    public void deserialize(Decoder dec)
        throws FStruException
    { // SEQUENCE deserializing method
        
        int seq_nr;
        
        seq_nr = dec.deserializeSequence();
        // Fields are read in the order serialize writes them; swapping these lines would swap name
        // and value on every round trip.
        name = dec.deserializeOctetString();
        value = dec.deserializeOctetString();
        
        dec.finishedBy(seq_nr);
    }
    
    public void print(PrintStream os, int ii)
        /* SEQUENCE printing method */
    {
        os.println("{ -- SEQUENCE --");
        for (int jj=0;jj<(ii+2);jj++) os.print(' ');
        os.print("name = ");
        os.print(FStruFormat.convertToString(name));
        os.println(',');
        
        for (int jj=0;jj<(ii+2);jj++) os.print(' ');
        os.print("value = ");
        
        os.print(FStruFormat.convertToString(value));
        // The value line ends without a comma because it is the last field.
        os.println();

        for (int jj=0;jj<ii;jj++) os.print(' ');
        os.print('}');
    }
    
    public void print(PrintStream os) {
        print(os,0);
    }
    
    public String toString()
    { // ByteArrayOutputStream version of print()
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        print(ps);
        // Closing flushes the PrintStream into baos before its contents are read.
        ps.close();
        
        return(baos.toString());
    }
    
}
