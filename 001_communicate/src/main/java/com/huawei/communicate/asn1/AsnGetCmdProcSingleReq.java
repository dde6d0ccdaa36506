/*
 * Carries a user ID and a command code as two integers in a single sequence, with encode, decode
 * and indented print methods.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class AsnGetCmdProcSingleReq implements FStruct{
    public int iUserID ;
    public int iCmdCode ;

    public AsnGetCmdProcSingleReq(){
    }

    /**
     * Both fields are plain ints, so this copy shares nothing with arg.
     */
    public AsnGetCmdProcSingleReq(AsnGetCmdProcSingleReq arg){
        iUserID = arg.iUserID;
        iCmdCode = arg.iCmdCode;
    }

    public void serialize(Encoder enc)throws FStruException{
        int seq_nr = enc.serializeSequence();
        enc.serializeInteger(iUserID);
        enc.serializeInteger(iCmdCode);
        enc.finishedBy(seq_nr);
    }

    /**
     * Reads iUserID first and iCmdCode second, the order serialize wrote them. Both are decoded as
     * int values.
     */
    public void deserialize(Decoder dec)throws FStruException{
        int seq_nr = dec.deserializeSequence();
        iUserID = dec.deserializeIntegerAsInt();
        iCmdCode = dec.deserializeIntegerAsInt();
        dec.finishedBy(seq_nr);
    }

    /**
     * For iUserID 7 and iCmdCode 3 at indent 0, the output is the header, '  iUserID = 7,', '
     * iCmdCode = 3', then '}' without a newline. Only the last field omits the comma.
     */
    public void print(PrintStream os, int indent){
        int ii;
        os.println("{ -- SEQUENCE --");
        for(ii=0; ii < indent + 2; ii++){
            os.print(' ');
        }
        os.print("iUserID = ");
        os.print(iUserID);
        os.println(',');
        for(ii=0; ii < indent + 2; ii++){
            os.print(' ');
        }
        os.print("iCmdCode = ");
        os.print(iCmdCode);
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
