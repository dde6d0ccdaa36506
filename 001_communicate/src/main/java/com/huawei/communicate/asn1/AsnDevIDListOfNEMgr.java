/*
 * Models a sequence record of a source process ID, a device ID list and an owner type, plus three
 * optional members, and moves it to and from an fstru Encoder or Decoder or prints it as indented
 * text. serialize and deserialize walk the members in the same fixed order, so they must change
 * together. Absent optional members are marked by the INVALID sentinel for procState and by null
 * for snkProcID and server.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;
import net.commustru.util.FStruFormat;

public class AsnDevIDListOfNEMgr implements FStruct
{
    /**
     * Sentinel meaning procState is absent, so a real procState of -1 can never be sent: serialize
     * skips the field.
     */
    private final static int INVALID = -1;
    public AsnDevIDListOfNEMgr()
    {
    }

    /**
     * Nested members go through their own copy constructors, and server gets a fresh array of the
     * same length, so later writes to arg.server do not reach this copy.
     */
    public AsnDevIDListOfNEMgr(AsnDevIDListOfNEMgr arg)
    {
        srcProcID = new AsnFrameProcID(arg.srcProcID);
        devIDList = new AsnDevIDList(arg.devIDList);
        ownerType = arg.ownerType;
        if (arg.procState != INVALID) procState = arg.procState;
        if (arg.snkProcID != null)
            snkProcID = new AsnFrameProcID(arg.snkProcID);
        if (arg.server != null) {
            server = new byte[arg.server.length];
            System.arraycopy(arg.server, 0, server, 0, arg.server.length);
        }
    }

    public AsnFrameProcID srcProcID = new AsnFrameProcID();
    public AsnDevIDList devIDList = new AsnDevIDList();
    public int ownerType;
    public int procState = INVALID;
    public AsnFrameProcID snkProcID = null;
    public byte[] server = null;
    
    public void serialize(Encoder enc) throws FStruException
    {
        int seq_nr = enc.serializeSequence();
        srcProcID.serialize(enc);
        devIDList.serialize(enc);
        enc.serializeInteger(ownerType);
        // Each optional member gets its own implicit tag, set just before its value, so the
        // decoder can tell which of the three were written; with only server set, just the tag
        // built from (2, 2) precedes its bytes.
        if (procState != INVALID) {
            enc.setNextImplicit(Encoder.buildTag(2, 0));
            enc.serializeInteger(procState);
        }
        if (snkProcID != null) {
            enc.setNextImplicit(Encoder.buildTag(2, 1));
            snkProcID.serialize(enc);
        }
        if (server != null) {
            enc.setNextImplicit(Encoder.buildTag(2, 2));
            enc.serializeOctetString(server);
        }
        // Closes the sequence using the number serializeSequence returned above.
        enc.finishedBy(seq_nr);
    }

    public void deserialize(Decoder dec) throws FStruException
    {
        int seq_nr = dec.deserializeSequence();
        srcProcID.deserialize(dec);
        devIDList.deserialize(dec);
        ownerType = dec.deserializeIntegerAsInt();
        // Checks the same tags the encoder used; when isNextOptional returns true the member is
        // skipped and keeps whatever value this object already held.
        if (!dec.isNextOptional(Decoder.buildTag(2, 0))) {
            dec.setNextImplicit(Decoder.buildTag(2, 0));
            procState = dec.deserializeIntegerAsInt();
        }
        if (!dec.isNextOptional(Decoder.buildTag(2, 1))) {
            // A new object is needed because snkProcID may still be null here.
            snkProcID = new AsnFrameProcID();
            dec.setNextImplicit(Decoder.buildTag(2, 1));
            snkProcID.deserialize(dec);
        }
        if (!dec.isNextOptional(Decoder.buildTag(2, 2))) {
            dec.setNextImplicit(Decoder.buildTag(2, 2));
            server = dec.deserializeOctetString();
        }
        dec.finishedBy(seq_nr);
    }

    /**
     * Writes one member per line at indent + 2 spaces and leaves the closing brace without a
     * newline, so a parent can follow it with a comma; optional members print only when present.
     */
    public void print(PrintStream os, int indent)
    {
        os.println("{ -- SEQUENCE --");
        for (int ii = 0; ii < (indent + 2); ii++) os.print(' ');
        os.print("srcProcID = ");
        srcProcID.print(os, indent + 2);
        os.println(',');
        for (int ii = 0; ii < (indent + 2); ii++) os.print(' ');
        os.print("devIDList = ");
        devIDList.print(os, indent + 2);
        os.println(',');
        for (int ii = 0; ii < (indent + 2); ii++) os.print(' ');
        os.print("ownerType = ");
        os.print(ownerType);
        os.println(',');
        if (procState != INVALID) {
            for (int ii = 0; ii < (indent + 2); ii++) os.print(' ');
            os.print("procState = ");
            os.print(procState);
            os.println(',');
        }
        if (snkProcID != null) {
            for (int ii = 0; ii < (indent + 2); ii++) os.print(' ');
            os.print("snkProcID = ");
            snkProcID.print(os, indent + 2);
            os.println(',');
        }
        if (server != null) {
            for (int ii = 0; ii < (indent + 2); ii++) os.print(' ');
            os.print("server = ");
            os.print(FStruFormat.convertToString(server));
            os.println();
        }
        for (int ii = 0; ii < indent; ii++) os.print(' ');
        os.print('}');
    }

    public void print(PrintStream os)
    {
        print(os, 0);
    }

    /**
     * Renders through print into an in-memory stream; closing the PrintStream flushes it before
     * the bytes become a String in the platform default charset.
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
