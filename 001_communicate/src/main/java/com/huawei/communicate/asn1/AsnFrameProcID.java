/*
 * Pairs a process type with a process handle and encodes, decodes or prints the pair as a
 * two-integer sequence. The other records embed it wherever they name a process.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class AsnFrameProcID implements FStruct
{
    public AsnFrameProcID()
    {
    }

    /**
     * Both members are ints, so copying them gives a fully independent object.
     */
    public AsnFrameProcID(AsnFrameProcID arg)
    {
        procType = arg.procType;
        procHandle = arg.procHandle;
    }

    public int procType;
    public int procHandle;
    
    public void serialize(Encoder enc) throws FStruException
    {
        int seq_nr = enc.serializeSequence();
        enc.serializeInteger(procType);
        enc.serializeInteger(procHandle);
        enc.finishedBy(seq_nr);
    }

    /**
     * Reads procType then procHandle, the order serialize writes them; swapping either side would
     * silently swap the two values.
     */
    public void deserialize(Decoder dec) throws FStruException
    {
        int seq_nr = dec.deserializeSequence();
        procType = dec.deserializeIntegerAsInt();
        procHandle = dec.deserializeIntegerAsInt();
        dec.finishedBy(seq_nr);
    }

    /**
     * For procType 3 and procHandle 7 at indent 0 this prints the opening line, "  procType = 3,",
     * "  procHandle = 7", then "}" with no newline.
     */
    public void print(PrintStream os, int indent)
    {
        os.println("{ -- SEQUENCE --");
        for (int ii = 0; ii < (indent + 2); ii++) os.print(' ');
        os.print("procType = ");
        os.print(procType);
        os.println(',');
        for (int ii = 0; ii < (indent + 2); ii++) os.print(' ');
        os.print("procHandle = ");
        os.print(procHandle);
        os.println();
        for (int ii = 0; ii < indent; ii++) os.print(' ');
        os.print('}');
    }

    public void print(PrintStream os)
    {
        print(os, 0);
    }

    /**
     * Builds the text through print on an in-memory stream, flushed by close before conversion.
     */
    public String toString()
    {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        print(ps);
        ps.close();
        return baos.toString();
    }
}
