/*
 * Hand-coded structure that implements FStruct directly, writing and reading itself through the
 * net.commustru.fstru Encoder and Decoder. serialize emits one sequence: srcProcID, devIDList and
 * ownerType always, then procState, snkProcID and server each only when set, under tags built from
 * (2, 0), (2, 1) and (2, 2). deserialize reads the same order and tags back, print renders nested
 * text, and toString captures print into a string.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;
import net.commustru.util.FStruFormat;

public class AsnDevIDListOfNEMgr implements FStruct {

    // Marks an optional integer field as absent
    private static final int INVALID = -1;

    public AsnFrameProcID srcProcID = new AsnFrameProcID();

    public AsnDevIDList devIDList = new AsnDevIDList();

    public int ownerType;

    /**
     * Holds INVALID until set; serialize, print and the copy constructor skip it while it equals
     * INVALID, so a procState of -1 is never encoded.
     */
    public int procState = INVALID;

    public AsnFrameProcID snkProcID;

    public byte[] server;

    public AsnDevIDListOfNEMgr() {
        this.snkProcID = null;
        this.server = null;
    }

    /**
     * Builds new wrapper objects for srcProcID, devIDList and snkProcID through their copy
     * constructors rather than sharing arg's; a null arg throws NullPointerException.
     */
    public AsnDevIDListOfNEMgr(final AsnDevIDListOfNEMgr arg) {
        this.srcProcID = new AsnFrameProcID(arg.srcProcID);
        this.devIDList = new AsnDevIDList(arg.devIDList);
        this.ownerType = arg.ownerType;
        if (arg.procState != INVALID) {
            this.procState = arg.procState;
        }
        if (arg.snkProcID != null) {
            this.snkProcID = new AsnFrameProcID(arg.snkProcID);
        }
        // A new array of equal length receives the bytes, so later changes to arg.server do not
        // reach this copy.
        if (arg.server != null) {
            this.server = new byte[arg.server.length];
            System.arraycopy(arg.server, 0, this.server, 0, arg.server.length);
        }
    }

    /**
     * Write order must mirror deserialize. Example: procState 5, snkProcID null and a two-byte
     * server write srcProcID, devIDList, ownerType, then 5 under tag (2, 0) and the bytes under
     * tag (2, 2), with nothing for snkProcID.
     */
    @Override
    public void serialize(final Encoder enc) throws FStruException {
        final int seq_nr = enc.serializeSequence();
        this.srcProcID.serialize(enc);
        this.devIDList.serialize(enc);
        enc.serializeInteger(this.ownerType);
        if (this.procState != INVALID) {
            enc.setNextImplicit(Encoder.buildTag(2, 0));
            enc.serializeInteger(this.procState);
        }
        if (this.snkProcID != null) {
            enc.setNextImplicit(Encoder.buildTag(2, 1));
            this.snkProcID.serialize(enc);
        }
        if (this.server != null) {
            enc.setNextImplicit(Encoder.buildTag(2, 2));
            enc.serializeOctetString(this.server);
        }
        enc.finishedBy(seq_nr);
    }

    @Override
    public void deserialize(final Decoder dec) throws FStruException {
        final int seq_nr = dec.deserializeSequence();
        this.srcProcID.deserialize(dec);
        this.devIDList.deserialize(dec);
        this.ownerType = dec.deserializeIntegerAsInt();
        // Each optional part is read only when isNextOptional returns false for its tag; otherwise
        // the field keeps its prior value, so decoding into a reused instance can leave an older
        // procState, snkProcID or server in place.
        if (!dec.isNextOptional(Decoder.buildTag(2, 0))) {
            dec.setNextImplicit(Decoder.buildTag(2, 0));
            this.procState = dec.deserializeIntegerAsInt();
        }
        if (!dec.isNextOptional(Decoder.buildTag(2, 1))) {
            this.snkProcID = new AsnFrameProcID();
            dec.setNextImplicit(Decoder.buildTag(2, 1));
            this.snkProcID.deserialize(dec);
        }
        if (!dec.isNextOptional(Decoder.buildTag(2, 2))) {
            dec.setNextImplicit(Decoder.buildTag(2, 2));
            this.server = dec.deserializeOctetString();
        }
        dec.finishedBy(seq_nr);
    }

    /**
     * Fields go on their own lines at indent + 2 spaces, and nested structures get indent + 2 so
     * their braces line up; absent optional fields are left out, and the closing brace sits at
     * indent spaces with no newline.
     */
    public void print(final PrintStream os, final int indent) {
        os.println("{ -- SEQUENCE --");
        for (int ii = 0; ii < indent + 2; ii++) {
            os.print(' ');
        }
        os.print("srcProcID = ");
        this.srcProcID.print(os, indent + 2);
        os.println(',');
        for (int ii = 0; ii < indent + 2; ii++) {
            os.print(' ');
        }
        os.print("devIDList = ");
        this.devIDList.print(os, indent + 2);
        os.println(',');
        for (int ii = 0; ii < indent + 2; ii++) {
            os.print(' ');
        }
        os.print("ownerType = ");
        os.print(this.ownerType);
        os.println(',');
        if (this.procState != INVALID) {
            for (int ii = 0; ii < indent + 2; ii++) {
                os.print(' ');
            }
            os.print("procState = ");
            os.print(this.procState);
            os.println(',');
        }
        if (this.snkProcID != null) {
            for (int ii = 0; ii < indent + 2; ii++) {
                os.print(' ');
            }
            os.print("snkProcID = ");
            this.snkProcID.print(os, indent + 2);
            os.println(',');
        }
        if (this.server != null) {
            for (int ii = 0; ii < indent + 2; ii++) {
                os.print(' ');
            }
            os.print("server = ");
            os.print(FStruFormat.convertToString(this.server));
            os.println();
        }
        for (int ii = 0; ii < indent; ii++) {
            os.print(' ');
        }
        os.print('}');
    }

    public void print(final PrintStream os) {
        this.print(os, 0);
    }

    @Override
    public String toString() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final PrintStream ps = new PrintStream(baos);
        this.print(ps);
        // Closing the PrintStream flushes it before the buffer is read; baos.toString() decodes
        // with the platform default charset.
        ps.close();
        return baos.toString();
    }
}
