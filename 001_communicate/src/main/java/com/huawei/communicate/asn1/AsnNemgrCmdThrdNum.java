/*
 * Carries two ints, procType and cmdID, as an ASN.1 SEQUENCE of two INTEGERs. serialize writes
 * procType then cmdID between serializeSequence and finishedBy, and deserialize reads them back in
 * the same order as Java ints. print gives an indented text form, and toString returns that form
 * as a string.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class AsnNemgrCmdThrdNum implements FStruct {
    public int procType; 
    public int cmdID;
    
    public AsnNemgrCmdThrdNum(){
    }
    
    /**
     * Both fields are primitives, so the copy is fully independent of o.
     */
    public AsnNemgrCmdThrdNum(AsnNemgrCmdThrdNum o) {
        this.procType = o.procType;
        this.cmdID = o.cmdID;
    }
    
    public void serialize(Encoder enc)
        throws FStruException { // SEQUENCE serializing method
        
        int seq_nr;
        
        seq_nr = enc.serializeSequence();
        enc.serializeInteger(procType);
        enc.serializeInteger(cmdID);
        
        enc.finishedBy(seq_nr);
    }
    
    public void deserialize(Decoder dec)
        throws FStruException { // SEQUENCE deserializing method
        
        int seq_nr;
        
        seq_nr = dec.deserializeSequence();
        // Fields are read in the order they are written, procType first; a mismatch would silently
        // exchange the two values.
        procType = dec.deserializeIntegerAsInt();
        cmdID = dec.deserializeIntegerAsInt();
        
        dec.finishedBy(seq_nr);
    }
    
    public void print(PrintStream os, int ii)
        /* SEQUENCE printing method */
    {
        // With procType = 3, cmdID = 7 and ii = 0 the lines are "{ -- SEQUENCE --", "  procType =
        // 3,", "  cmdID = 7", then "}" with no newline after it.
        os.println("{ -- SEQUENCE --");
        for (int jj=0;jj<(ii+2);jj++) os.print(' ');
        os.print("procType = ");
        os.print(procType);
        os.println(',');
        for (int jj=0;jj<(ii+2);jj++) os.print(' ');
        os.print("cmdID = ");
        os.print(cmdID);
        os.println();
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
        // toString prints with indent 0 and closes the stream so all output is flushed into baos.
        print(ps);
        ps.close();
        
        return(baos.toString());
    }
    
}
