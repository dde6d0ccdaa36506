/*
 * Represents an ASN.1 SEQUENCE that pairs an octet-string module path with a list of integer
 * command codes, and converts it to and from the wire through a caller-supplied Encoder and
 * Decoder. serialize and deserialize visit the two fields in the same order, so that order must
 * stay matched for a round trip to work. print renders an indented text form, and toString
 * captures that form as a string.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;
import net.commustru.util.FStruFormat;

public class AsnMoudleCmdNode implements FStruct {
    public byte [] cMoudlePath; // OCTET STRING
    public AsnIntegerList iCmdCodeList = new AsnIntegerList();
    
    public AsnMoudleCmdNode() {
    }
    
    /**
     * o.cMoudlePath must be non-null, since its length is read; the byte array is copied so the
     * two nodes do not share it.
     */
    public AsnMoudleCmdNode(AsnMoudleCmdNode o) {
        cMoudlePath = new byte[o.cMoudlePath.length];
        System.arraycopy(o.cMoudlePath,0,cMoudlePath,0,o.cMoudlePath.length);
        iCmdCodeList = new AsnIntegerList(o.iCmdCodeList);
    }
    
    public void serialize(Encoder enc)
        throws FStruException { // SEQUENCE serializing method
        
        int seq_nr;
        
        // The number returned here identifies the open SEQUENCE and is handed back to finishedBy
        // to close it after both fields are written.
        seq_nr = enc.serializeSequence();
        enc.serializeOctetString(cMoudlePath);
        iCmdCodeList.serialize(enc);
        
        enc.finishedBy(seq_nr);
    }
    
    public void deserialize(Decoder dec)
        throws FStruException { // SEQUENCE deserializing method
        
        int seq_nr;
        
        seq_nr = dec.deserializeSequence();
        cMoudlePath = dec.deserializeOctetString();
        iCmdCodeList.deserialize(dec);
        
        dec.finishedBy(seq_nr);
    }
    
    public void print(PrintStream os, int ii)
        /* SEQUENCE printing method */
    {
        os.println("{ -- SEQUENCE --");
        for (int jj=0;jj<(ii+2);jj++) os.print(' ');
        os.print("cMoudlePath = ");
        os.print(FStruFormat.convertToString(cMoudlePath));
        os.println(',');
        for (int jj=0;jj<(ii+2);jj++) os.print(' ');
        os.print("iCmdCodeList = ");
        iCmdCodeList.print(os,ii+2);
        os.println();
        // With ii = 0 the output is the header line, two field lines indented by two spaces, and a
        // closing brace at column zero with no trailing newline, so an enclosing printer can
        // append a comma.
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
        // Closing the PrintStream flushes it into baos before the text is read; baos.toString
        // decodes with the platform default charset.
        ps.close();
        
        return(baos.toString());
    }

}
