/*
 * Bundles an integer result with two nested lists as one sequence. serialize and deserialize walk
 * the three fields in the same fixed order, and each nested list encodes or decodes itself between
 * the sequence start and finishedBy. print renders them as an indented dump with commas between
 * fields.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class AsnGetCmdProcRsp implements FStruct{
    public int iResult ;
    public AsnProcMoudleList procMoudleList = new AsnProcMoudleList();
    public AsnMoudleCmdList moudleCmdList = new AsnMoudleCmdList();

    public AsnGetCmdProcRsp(){
    }

    /**
     * Builds each nested list through its own copy constructor instead of sharing arg's list
     * objects.
     */
    public AsnGetCmdProcRsp(AsnGetCmdProcRsp arg){
        iResult = arg.iResult;
        procMoudleList = new AsnProcMoudleList(arg.procMoudleList);
        moudleCmdList = new AsnMoudleCmdList(arg.moudleCmdList);
    }

    public void serialize(Encoder enc)throws FStruException{
        int seq_nr = enc.serializeSequence();
        enc.serializeInteger(iResult);
        procMoudleList.serialize(enc);
        moudleCmdList.serialize(enc);
        enc.finishedBy(seq_nr);
    }

    /**
     * The decoder consumes iResult, then procMoudleList, then moudleCmdList, matching serialize,
     * and swapping any two would misread the stream. Both lists are decoded into the instances
     * already held.
     */
    public void deserialize(Decoder dec)throws FStruException{
        int seq_nr = dec.deserializeSequence();
        iResult = dec.deserializeIntegerAsInt();
        procMoudleList.deserialize(dec);
        moudleCmdList.deserialize(dec);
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
        os.print("procMoudleList = ");
        // Each nested dump starts after the field name and ends with its '}' at indent + 2. The
        // comma or newline that follows then closes the field.
        procMoudleList.print(os, indent + 2);
        os.println(',');
        for(ii=0; ii < indent + 2; ii++){
            os.print(' ');
        }
        os.print("moudleCmdList = ");
        moudleCmdList.print(os, indent + 2);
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
