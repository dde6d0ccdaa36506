/*
 * Hand-coded structure that implements FStruct directly with the net.commustru.fstru Encoder and
 * Decoder. serialize writes one sequence with result and devOwnerList always, then currentPkgCnt
 * and totalPkgCnt only when not INVALID, under tags from (2, 0) and (2, 1), and deserialize reads
 * them back in the same order. print renders nested text and toString captures it into a string.
 */
package com.huawei.communicate.asn1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class AsnGetDevOwnerRsp implements FStruct {

    // Marks an optional integer field as absent
    public static final int INVALID = -1;

    public int result;

    public AsnDevIDListOfNEMgrList devOwnerList = new AsnDevIDListOfNEMgrList();

    /**
     * Both counts start at INVALID and are skipped by serialize, print and the copy constructor
     * while equal to it, so a count of -1 is never encoded.
     */
    public int currentPkgCnt = INVALID;

    public int totalPkgCnt = INVALID;

    public AsnGetDevOwnerRsp() {
    }

    /**
     * devOwnerList goes through its own copy constructor, so the new object does not share arg's
     * list object; a null arg throws NullPointerException.
     */
    public AsnGetDevOwnerRsp(final AsnGetDevOwnerRsp arg) {
        this.result = arg.result;
        this.devOwnerList = new AsnDevIDListOfNEMgrList(arg.devOwnerList);
        if (arg.currentPkgCnt != INVALID) {
            this.currentPkgCnt = arg.currentPkgCnt;
        }
        if (arg.totalPkgCnt != INVALID) {
            this.totalPkgCnt = arg.totalPkgCnt;
        }
    }

    /**
     * Write order must match deserialize. Example: currentPkgCnt 1 and totalPkgCnt INVALID give
     * result, devOwnerList, then 1 under tag (2, 0) and nothing more.
     */
    @Override
    public void serialize(final Encoder enc) throws FStruException {
        final int seq_nr = enc.serializeSequence();
        enc.serializeInteger(this.result);
        this.devOwnerList.serialize(enc);
        if (this.currentPkgCnt != INVALID) {
            enc.setNextImplicit(Encoder.buildTag(2, 0));
            enc.serializeInteger(this.currentPkgCnt);
        }
        if (this.totalPkgCnt != INVALID) {
            enc.setNextImplicit(Encoder.buildTag(2, 1));
            enc.serializeInteger(this.totalPkgCnt);
        }
        enc.finishedBy(seq_nr);
    }

    @Override
    public void deserialize(final Decoder dec) throws FStruException {
        final int seq_nr = dec.deserializeSequence();
        this.result = dec.deserializeIntegerAsInt();
        this.devOwnerList.deserialize(dec);
        // Each count is read only when isNextOptional returns false for its tag; otherwise it
        // keeps its prior value, which is INVALID only on a fresh instance.
        if (!dec.isNextOptional(Decoder.buildTag(2, 0))) {
            dec.setNextImplicit(Decoder.buildTag(2, 0));
            this.currentPkgCnt = dec.deserializeIntegerAsInt();
        }
        if (!dec.isNextOptional(Decoder.buildTag(2, 1))) {
            dec.setNextImplicit(Decoder.buildTag(2, 1));
            this.totalPkgCnt = dec.deserializeIntegerAsInt();
        }
        dec.finishedBy(seq_nr);
    }

    /**
     * Lines sit at indent + 2 spaces and only the totalPkgCnt line ends without a comma; the
     * closing brace sits at indent spaces with no newline.
     */
    public void print(final PrintStream os, final int indent) {
        os.println("{ -- SEQUENCE --");
        for (int ii = 0; ii < indent + 2; ii++) {
            os.print(' ');
        }
        os.print("result = ");
        os.print(this.result);
        os.println(',');
        for (int ii = 0; ii < indent + 2; ii++) {
            os.print(' ');
        }
        os.print("devOwnerList = ");
        this.devOwnerList.print(os, indent + 2);
        os.println(',');
        if (this.currentPkgCnt != INVALID) {
            for (int ii = 0; ii < indent + 2; ii++) {
                os.print(' ');
            }
            os.print("currentPkgCnt = ");
            os.print(this.currentPkgCnt);
            os.println(',');
        }
        if (this.totalPkgCnt != INVALID) {
            for (int ii = 0; ii < indent + 2; ii++) {
                os.print(' ');
            }
            os.print("totalPkgCnt = ");
            os.print(this.totalPkgCnt);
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
        ps.close();
        return baos.toString();
    }
}
