/* Stand-in replacement for the outside ASN.1 runtime (net.commustru), written for this project from its call sites. */
package net.commustru.fstru;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * BER encoder with definite, minimal lengths. Each open constructed value collects its contents
 * in a buffer of its own; {@link #finishedBy(int)} writes tag, length and contents into the
 * enclosing buffer, so the output is complete as soon as the outermost value is closed.
 */
public class FStruEncoder extends Encoder {
    private static final int SEQUENCE_TAG = 16;

    private static final int INTEGER_TAG = 2;

    private static final int OCTET_STRING_TAG = 4;

    private static final int CONSTRUCTED_BIT = 0x20;

    private final ByteArrayOutputStream root = new ByteArrayOutputStream();

    private final Deque<Frame> open = new ArrayDeque<>();

    private boolean implicitPending;

    private int implicitTag;

    /**
     * Creates an empty encoder.
     */
    public FStruEncoder() {
    }

    @Override
    public int serializeSequence() throws FStruException {
        open.push(new Frame(takeTag(SEQUENCE_TAG)));
        return open.size();
    }

    @Override
    public int serializeSequenceOf() throws FStruException {
        return serializeSequence();
    }

    @Override
    public void finishedBy(int nr) throws FStruException {
        if (nr != open.size() || nr == 0) {
            throw new FStruException("finishedBy(" + nr + ") does not close the innermost value (depth "
                    + open.size() + ")");
        }
        Frame frame = open.pop();
        writeTlv(frame.tag, true, frame.content.toByteArray());
    }

    @Override
    public void serializeInteger(int value) throws FStruException {
        serializeInteger(BigInteger.valueOf(value));
    }

    @Override
    public void serializeInteger(BigInteger value) throws FStruException {
        if (value == null) {
            throw new FStruException("INTEGER value is null");
        }
        writeTlv(takeTag(INTEGER_TAG), false, value.toByteArray());
    }

    @Override
    public void serializeOctetString(byte[] value) throws FStruException {
        if (value == null) {
            throw new FStruException("OCTET STRING value is null");
        }
        writeTlv(takeTag(OCTET_STRING_TAG), false, value);
    }

    @Override
    public void setNextImplicit(int tag) throws FStruException {
        if (tag == 0) {
            throw new FStruException("Tag 0 cannot be used as an implicit tag");
        }
        implicitTag = tag;
        implicitPending = true;
    }

    /**
     * Checks that every constructed value was closed.
     *
     * @throws FStruException if a value is still open or an implicit tag was never used
     */
    public void finish() throws FStruException {
        if (!open.isEmpty()) {
            throw new FStruException(open.size() + " constructed value(s) not closed by finishedBy");
        }
        if (implicitPending) {
            throw new FStruException("Implicit tag " + Decoder.tag2String(implicitTag) + " set but not used");
        }
    }

    /**
     * @return the encoding of every value completed so far at the outermost level
     */
    public byte[] toByteArray() {
        return root.toByteArray();
    }

    private int takeTag(int universalTag) {
        int tag = implicitPending ? implicitTag : universalTag;
        implicitPending = false;
        return tag;
    }

    private void writeTlv(int tag, boolean constructed, byte[] content) {
        ByteArrayOutputStream out = open.isEmpty() ? root : open.peek().content;
        writeTag(out, tag, constructed);
        writeLength(out, content.length);
        out.write(content, 0, content.length);
    }

    private static void writeTag(ByteArrayOutputStream out, int tag, boolean constructed) {
        int first = (Decoder.findTagClass(tag) << 6) | (constructed ? CONSTRUCTED_BIT : 0);
        int number = tag & MAX_TAG_NUMBER;
        if (number < 0x1F) {
            out.write(first | number);
            return;
        }
        out.write(first | 0x1F);
        int shift = 28;
        while (shift > 0 && (number >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((number >>> shift) & 0x7F));
        }
        out.write(number & 0x7F);
    }

    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
            return;
        }
        int bytes = 1;
        while (bytes < 4 && (length >>> (8 * bytes)) != 0) {
            bytes++;
        }
        out.write(0x80 | bytes);
        for (int i = bytes - 1; i >= 0; i--) {
            out.write(length >>> (8 * i));
        }
    }

    /** An open constructed value. */
    private static final class Frame {
        private final int tag;

        private final ByteArrayOutputStream content = new ByteArrayOutputStream();

        private Frame(int tag) {
            this.tag = tag;
        }
    }
}
