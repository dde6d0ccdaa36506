/*
 * Holds a device ID and device type plus a nested process ID (nemgrProcID), and encodes, decodes
 * or prints them as one sequence. The member order is the same in serialize, deserialize and
 * print, and the encoder and decoder sides must keep it so.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class AsnDevInst implements FStruct
{
    public AsnDevInst()
    {
    }

    /**
     * Copies both ints and builds a new nested process ID from arg's, so the two objects share no
     * mutable member.
     */
    public AsnDevInst(AsnDevInst arg)
    {
        devID = arg.devID;
        devType = arg.devType;
        nemgrProcID = new AsnFrameProcID(arg.nemgrProcID);
    }

    public int devID;
    public int devType;
    public AsnFrameProcID nemgrProcID = new AsnFrameProcID();
    
    public void serialize(Encoder enc) throws FStruException
    {
        int seq_nr = enc.serializeSequence();
        enc.serializeInteger(devID);
        enc.serializeInteger(devType);
        nemgrProcID.serialize(enc);
        enc.finishedBy(seq_nr);
    }

    /**
     * Decodes into the existing nemgrProcID instead of a new one, so that field must not be null
     * when this runs.
     */
    public void deserialize(Decoder dec) throws FStruException
    {
        int seq_nr = dec.deserializeSequence();
        devID = dec.deserializeIntegerAsInt();
        devType = dec.deserializeIntegerAsInt();
        nemgrProcID.deserialize(dec);
        dec.finishedBy(seq_nr);
    }

    /**
     * Nested values are printed at indent + 2, and only the last member ends its line without a
     * comma.
     */
    public void print(PrintStream os, int indent)
    {
        os.println("{ -- SEQUENCE --");
        for (int ii = 0; ii < (indent + 2); ii++) os.print(' ');
        os.print("devID = ");
        os.print(devID);
        os.println(',');
        for (int ii = 0; ii < (indent + 2); ii++) os.print(' ');
        os.print("devType = ");
        os.print(devType);
        os.println(',');
        for (int ii = 0; ii < (indent + 2); ii++) os.print(' ');
        os.print("nemgrProcID = ");
        nemgrProcID.print(os, indent + 2);
        os.println();
        for (int ii = 0; ii < indent; ii++) os.print(' ');
        os.print('}');
    }

    public void print(PrintStream os)
    {
        print(os, 0);
    }

    /**
     * Captures print output in memory; close flushes the PrintStream before the text is read back.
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
