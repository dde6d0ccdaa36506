/*
 * Pairs an integer service state with a nested AsnFrameProcID and moves them as one ASN.1
 * SEQUENCE. serialize writes svcState, then calls procID's own serialize inside the same SEQUENCE.
 * deserialize follows the same order and fills the existing procID in place. print nests procID's
 * printout at a deeper indent, and toString captures the result as text.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class AsnNemgrInst implements FStruct {
    public int svcState; /* INTEGER */
    /**
     * Initialised at construction so deserialize and print can call into it without a null check.
     */
    public AsnFrameProcID procID = new AsnFrameProcID();
    
    public AsnNemgrInst(){
    }
    
    public AsnNemgrInst(AsnNemgrInst o) {
        this.svcState = o.svcState;
        // The nested value is built through AsnFrameProcID's copy constructor instead of sharing
        // o's reference.
        this.procID = new AsnFrameProcID(o.procID);
    }
    
    public void serialize(Encoder enc)
        throws FStruException { // SEQUENCE serializing method
        
        int seq_nr;
        
        seq_nr = enc.serializeSequence();
        enc.serializeInteger(svcState);
        // procID's content is written inside this SEQUENCE, before finishedBy closes it.
        procID.serialize(enc);
        
        enc.finishedBy(seq_nr);
    }
    
    public void deserialize(Decoder dec)
        throws FStruException { // SEQUENCE deserializing method
        
        int seq_nr;
        
        seq_nr = dec.deserializeSequence();
        svcState = dec.deserializeIntegerAsInt();
        // Decodes into the procID object this instance already holds; no new object is created.
        procID.deserialize(dec);
        
        dec.finishedBy(seq_nr);
    }
    
    public void print(PrintStream os, int ii)
        /* SEQUENCE printing method */
    {
        os.println("{ -- SEQUENCE --");
        for (int jj=0;jj<(ii+2);jj++) os.print(' ');
        os.print("svcState = ");
        os.print(svcState);
        os.println(',');
        for (int jj=0;jj<(ii+2);jj++) os.print(' ');
        os.print("procID = ");
        // The nested print receives ii + 2 so the nested structure is indented one level deeper
        // than this one; the println that follows ends the field line.
        procID.print(os,ii+2);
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
        print(ps);
        ps.close();
        
        return(baos.toString());
    }
    
}
