/*
 * Pairs an integer result with an AsnIntegerList and moves both through one encoded sequence. The
 * list encodes and decodes itself in place, between the integer and the sequence end, and print
 * and toString give an indented text dump.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class AsnGetCmdProcSingleRsp implements FStruct{
    public int iResult ;
    /**
     * Created up front so that deserialize can fill it directly. If it were null, serialize,
     * deserialize and print would all throw.
     */
    public AsnIntegerList procTypeList = new AsnIntegerList();

    public AsnGetCmdProcSingleRsp(){
    }

    public AsnGetCmdProcSingleRsp(AsnGetCmdProcSingleRsp arg){
        iResult = arg.iResult;
        procTypeList = new AsnIntegerList(arg.procTypeList);
    }

    public void serialize(Encoder enc)throws FStruException{
        int seq_nr = enc.serializeSequence();
        enc.serializeInteger(iResult);
        procTypeList.serialize(enc);
        enc.finishedBy(seq_nr);
    }

    /**
     * Reads iResult first, in the order serialize wrote it, then decodes into the list already
     * held rather than a new one.
     */
    public void deserialize(Decoder dec)throws FStruException{
        int seq_nr = dec.deserializeSequence();
        iResult = dec.deserializeIntegerAsInt();
        procTypeList.deserialize(dec);
        dec.finishedBy(seq_nr);
    }

    public void print(PrintStream os, int indent){
        int ii;
        os.println("{ -- SEQUENCE --");
        for(ii=0; ii < indent + 2; ii++){
            os.print(' ');
        }
        os.print("iResult = ");
        os.print(iResult);
        os.println(',');
        for(ii=0; ii < indent + 2; ii++){
            os.print(' ');
        }
        os.print("procTypeList = ");
        procTypeList.print(os, indent + 2);
        os.println();
        for(ii=0; ii < indent; ii++){
            os.print(' ');
        }
        os.print('}');
    }

    public void print(PrintStream os){
        print(os, 0);
    }

    /**
     * Runs print into an in-memory buffer. Closing the PrintStream flushes it before the bytes
     * become a String in the platform default charset.
     */
    @Override
    public String toString(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        print(ps);
        ps.close();
        return baos.toString();
    }
}
