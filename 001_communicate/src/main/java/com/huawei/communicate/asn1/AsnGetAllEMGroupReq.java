/*
 * Carries a single user ID as a one-field sequence, with matching encode, decode and text-dump
 * methods.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class AsnGetAllEMGroupReq implements FStruct{
    public int userID ;
    
    public AsnGetAllEMGroupReq(){
    }
    
    public AsnGetAllEMGroupReq(AsnGetAllEMGroupReq arg){
        userID = arg.userID;
    }
    
    /**
     * Fields must be written in the same order deserialize reads them. The number from
     * serializeSequence is handed back to finishedBy to close the sequence.
     */
    public void serialize(Encoder enc)throws FStruException{
        int seq_nr = enc.serializeSequence();
        enc.serializeInteger(userID);
        enc.finishedBy(seq_nr);
    }
    
    public void deserialize(Decoder dec)throws FStruException{
        int seq_nr = dec.deserializeSequence();
        userID = dec.deserializeIntegerAsInt();
        dec.finishedBy(seq_nr);
    }
    
    /**
     * The opening brace gets no indentation because the caller has already positioned it. For
     * userID 5 at indent 0, this prints the header, a line '  userID = 5', then '}' with no
     * trailing newline.
     */
    public void print(PrintStream os, int indent){
        int ii;
        os.println("{ -- SEQUENCE --");
        for(ii=0; ii < indent + 2; ii++){
            os.print(' ');
        }
        os.print("userID = ");
        os.print(userID);
        os.println();
        for(ii=0; ii < indent; ii++){
            os.print(' ');
        }
        os.print('}');
    }
    
    public void print(PrintStream os){
        print(os, 0);
    }

    @Override
    public String toString(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        print(ps);
        ps.close();
        return baos.toString();
    }
}
