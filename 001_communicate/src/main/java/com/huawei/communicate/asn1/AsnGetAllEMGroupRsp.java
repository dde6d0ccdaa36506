/*
 * Pairs an integer result with an AsnAllEMGroup and encodes, decodes and prints them as one
 * sequence. The nested part is handled by AsnAllEMGroup's own methods, so it appears inline inside
 * this sequence.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class AsnGetAllEMGroupRsp implements FStruct{
    public int result ;
    /**
     * Starts non-null so that deserialize can decode straight into it and print never meets a
     * null.
     */
    public AsnAllEMGroup allEMGroup = new AsnAllEMGroup();

    public AsnGetAllEMGroupRsp(){
    }

    public AsnGetAllEMGroupRsp(AsnGetAllEMGroupRsp arg){
        result = arg.result;
        // Uses AsnAllEMGroup's copy constructor rather than sharing arg's field object.
        allEMGroup = new AsnAllEMGroup(arg.allEMGroup);
    }

    public void serialize(Encoder enc)throws FStruException{
        int seq_nr = enc.serializeSequence();
        enc.serializeInteger(result);
        allEMGroup.serialize(enc);
        enc.finishedBy(seq_nr);
    }

    /**
     * Reads result before allEMGroup, the same order serialize writes them. The nested group is
     * decoded into the object already held, not into a fresh one.
     */
    public void deserialize(Decoder dec)throws FStruException{
        int seq_nr = dec.deserializeSequence();
        result = dec.deserializeIntegerAsInt();
        allEMGroup.deserialize(dec);
        dec.finishedBy(seq_nr);
    }

    public void print(PrintStream os, int indent){
        int ii;
        os.println("{ -- SEQUENCE --");
        for(ii=0; ii < indent + 2; ii++){
            os.print(' ');
        }
        os.print("result = ");
        os.print(result);
        os.println(',');
        for(ii=0; ii < indent + 2; ii++){
            os.print(' ');
        }
        os.print("allEMGroup = ");
        // The nested print gets indent + 2, so its own closing brace lines up under this field's
        // name.
        allEMGroup.print(os, indent + 2);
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
