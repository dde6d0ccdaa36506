/*
 * Decodes ASN.1 BER data from an input stream into Java values such as strings, integers, bit and
 * octet strings, object identifiers and calendars, one element per typed deserialize call. Each
 * call reads an identifier and length header through deserializeTagAndLength into the shared
 * fields iTag, iValueLen and bConstructed, checks it in verifyNextTag, and then reads the contents
 * octets. Constructed encodings push a frame holding their end offset and tag onto a chained int
 * stack, and popStack checks that the contents were fully used. Callers open a SEQUENCE, SET or
 * explicit tag, keep the returned depth, and loop until finishedBy(depth) returns true. The watch
 * and isNext methods read the next header and mark it pushed back, so the following deserialize
 * call reuses it instead of reading again.
 */
package com.huawei.communicate.util.asn;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.IDType;
import net.commustru.util.BinaryString;

/**
 * ASN.1 BER解码类，包括UTC时间的解码。
 */
public class FStruDecoderFixUTC extends Decoder {
    // Tag class specifiers in ASN.1 encodings
    public static final int UNIVERSAL_TAG_VAL  = 0x00;
    public static final int APPLICATION_TAG_VAL = 0x40;
    public static final int CONTEXT_TAG_VAL = 0x80;
    public static final int PRIVATE_TAG_VAL = 0xC0;

    /**
     * The top two bits of an identifier octet select the tag class; deserializeTagAndLength maps
     * them to the class numbers 0 to 3.
     */
    public static final int TAG_CLASS_MASK = 0xC0;

    // Other important defines
    public static final int CONSTRUCTED_BIT = 0x20;
    /**
     * When the low five identifier bits are all ones, the tag number follows in base-128 octets
     * whose high bit marks that another octet follows.
     */
    public static final int BIG_TAG_VAL    = 0x1F; // Tag number value indicating a big tag
    public static final int TAG_MASK = 0x1F;
    public static final int MAX_SMALL_TAG = 30;
    public static final int UNCERTAIN_LEN = 0x80; // Length octet indicating uncertain length

    // For formatting a time zone offset, make one for GMT
    private final static TimeZone GMT_TIME_ZONE = new SimpleTimeZone(0, "GMT");

    // State of the decoder
    private InputStream oInputStream; // Where the data comes from
    /**
     * Frames are stored as pairs of ints, an end offset and then a tag; when one block is full the
     * next block in the chain is used.
     */
    private DeserializeStack oCurrentStack = new DeserializeStack(); // Current nesting of constructed tags
    /**
     * Always even, because it points at the end-offset slot of the top pair in the current block.
     */
    private int iStackIndex; // Index into stack array of oCurrentStack stack
    /**
     * deserializeSequence, deserializeSet and deserializeExplicit return this depth, and
     * finishedBy compares its argument against it.
     */
    private int iStackPos; // How deep in the stack (0 is not nested at all)
    /**
     * Absolute position in the stream; frame end offsets are computed from it and error messages
     * report it.
     */
    private int iReadOctetCount; // Count of octets read from stream so far
    /**
     * When true, the next deserializeTagAndLength returns the header already held in iTag,
     * iValueLen and bConstructed without reading.
     */
    private boolean bPushedBack; // Have we pushed back a tag for look ahead?
    /**
     * 0 means no implicit tag is pending; otherwise verifyNextTag expects this tag instead of the
     * type's own tag.
     */
    private int iImplicitTag; // Tag that is expected if implicit tagging
    /**
     * Besides built tags, 0 means an end marker was read, -1 is set after a pop, and 0x10 is the
     * starting value from initInputStream.
     */
    private int iTag;
    private boolean bConstructed;
    /**
     * -1 when the length octet is 0x80, that is, an indefinite length ended by a marker instead of
     * a count.
     */
    private int iValueLen;

    // Work space for octet string to be placed in
    private byte[] octetStringByteArray;
    private int iOctetStringLen;

    /**
     * Uses blocks of 32 stack frames; deeper nesting chains on further blocks.
     */
    public FStruDecoderFixUTC(InputStream inputStream) {
        this(inputStream, 32);
    }

    /**
     * Each frame takes two ints, so a block holds stackSize frames before pushStack links a new
     * block of the same size.
     */
    public FStruDecoderFixUTC(InputStream inputStream, int stackSize) {
        oCurrentStack.stackVal = new int[2 * stackSize];
        oCurrentStack.prevStack = oCurrentStack.nextStack = null;
        initInputStream(inputStream);
    }

    public FStruDecoderFixUTC(byte[] buf) {
        this(new ByteArrayInputStream(buf));
    }

    public FStruDecoderFixUTC(byte[] buf, int offset, int length) {
        this(new ByteArrayInputStream(buf, offset, length));
    }

    public String deserializeBMPString() throws FStruException {
        verifyNextTag(30); // BMPString
        return deserializeString(true);
    }

    /**
     * The returned BinaryString covers the number of bits the contents method reports, starting at
     * bit 0 of the buffer.
     */
    public BinaryString deserializeBinaryString() throws FStruException {
        verifyNextTag(3); // BIT STRING

        // Rejecting lengths above Integer.MAX_VALUE / 8 keeps iValueLen * 8 from overflowing;
        // Math.max turns the -1 of an indefinite length into an empty buffer.
        if (iValueLen > Integer.MAX_VALUE / 8) {
            throwFStruException("Length value too big");
        }
        byte[] value = new byte[Math.max(iValueLen * 8, 0)];
        int i = deserializeBinaryStringContents(value, 0);

        return new BinaryString(value, 0, i, true);
    }

    /**
     * i is a bit position in value; each primitive segment appends its bits there and the method
     * returns the new bit position, so nested segments continue where the previous one stopped.
     */
    private int deserializeBinaryStringContents(byte[] value, int i)
            throws FStruException {
        if (!bConstructed) {
            // The first contents octet gives the unused bits in the last octet. For example,
            // length 3 with 4 unused bits gives 24 - 8 - 4 = 12 data bits.
            int bitCount = iValueLen * 8 - 8 - readOctetFromInput();
            int byteIndex = i / 8;
            // A partly filled byte from an earlier segment is reloaded so that new bits are
            // shifted in behind it.
            int buf = value[byteIndex];
            int bitsInBuf = i % 8;

            while (bitCount > 0) {
                // Tracing the 12-bit case: the first octet adds 8 bits and is written out whole;
                // the second adds only the 4 remaining, which stay in buf and are stored by the
                // check below.
                buf = (buf << 8) | readOctetFromInput();
                bitsInBuf += bitCount > 8 ? 8 : bitCount;
                bitCount -= 8;

                while (bitsInBuf >= 8) {
                    bitsInBuf -= 8;
                    value[byteIndex++] = (byte) (buf >> bitsInBuf);
                }
            }

            if (bitsInBuf > 0) {
                value[byteIndex] = (byte) buf;
            }

            // For the 12-bit case this gives 1 * 8 + 4 = 12.
            i = byteIndex * 8 + bitsInBuf;
        } else {
            // Segments are read until the frame of this constructed string ends; nested
            // constructed segments get their own frame, which the recursive call pops.
            while (deserializeTagAndLength()) {
                if (bConstructed) {
                    pushStack(iTag);
                }

                i = deserializeBinaryStringContents(value, i);
            }

            popStack();
        }

        return i;
    }

    public boolean deserializeBoolean() throws FStruException {
        verifyNextTag(1); // BOOLEAN
        // Any non-zero octet decodes as true; only the first contents octet is read.
        return readOctetFromInput() != 0;
    }

    /**
     * Returns the tag of the next element, or 0 at the end of the enclosing encoding, and leaves
     * that header pushed back for the deserialize call of the chosen alternative.
     */
    public int deserializeChoice(int[] tags) throws FStruException {
        return watchNextTag();
    }

    /**
     * Returns the depth after the explicit wrapper was pushed, for use with finishedBy.
     */
    public int deserializeExplicit(int tag) throws FStruException {
        verifyNextTag(tag);
        return iStackPos;
    }

    public String deserializeGeneralString() throws FStruException {
        verifyNextTag(27); // GeneralString
        return deserializeString(false);
    }

    /**
     * Expects YYYYMMDDHHMMSS with an optional fraction and an optional Z or +hhmm/-hhmm suffix;
     * the year is built from two digit pairs, for example 20 and 24 give 2024.
     */
    public Calendar deserializeGeneralizedTime() throws FStruException {
        verifyNextTag(24); // GeneralizedTime
        int tzOffset = 0;
        String timeAsString = deserializeString(false);
        int second = pick2Digits(timeAsString, 12);
        int minute = pick2Digits(timeAsString, 10);
        int hour = pick2Digits(timeAsString, 8);
        int dayOfMonth = pick2Digits(timeAsString, 6);
        int month = pick2Digits(timeAsString, 4);
        int year = pick2Digits(timeAsString, 0) * 100
                + pick2Digits(timeAsString, 2);

        // See if there is any fractional part of the seconds field
        int millisecond = 0;
        int i = 14;

        // Fraction digits after a '.' or ',' are concatenated as one integer, so ".123" gives 123
        // and ".5" gives 5, and that number is stored as milliseconds.
        if ((timeAsString.length() > i)
                && ((timeAsString.charAt(i) == '.') || (timeAsString.charAt(i) == ','))) {
            i++;
            for (; (i < timeAsString.length()) && (timeAsString.charAt(i) >= '0')
                    && (timeAsString.charAt(i) <= '9'); i++) {
                millisecond = millisecond * 10 + timeAsString.charAt(i) - '0';
            }
        }

        GregorianCalendar calendar = new GregorianCalendar();

        // With no characters left after the seconds or fraction, tzOffset stays 0; a 'Z' is only
        // accepted as the very last character.
        if (timeAsString.length() > i) {
            char c = timeAsString.charAt(i);

            if ((timeAsString.length() == i + 1) && (c == 'Z')) {
                tzOffset = 0;
            } else if ((c == '-') || (c == '+')) {
                byte sign = (byte) (c == '-' ? -1 : 1);
                // The offset is in milliseconds: "+0130" gives 1 * 3600000 + 30 * 60000 = 5400000,
                // and a '-' sign negates both parts.
                tzOffset = sign * pick2Digits(timeAsString, i + 1) * 60 * 60 * 1000
                        + sign * pick2Digits(timeAsString, i + 3) * 60 * 1000;
            } else {
                throw new FStruException(
                        "Confused Generalized Time: No terminal Z or time zone offset " );
            }
        }

        // Calendar months are zero-based, so the encoded month is reduced by one.
        calendar.set(year, month - 1, dayOfMonth, hour, minute,
                second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        calendar.setTimeZone(buildTimeZone(tzOffset));
        return calendar;
    }

    public String deserializeGraphicString() throws FStruException {
        verifyNextTag(25); // GraphicString
        return deserializeString(false);
    }

    public String deserializeIA5String() throws FStruException {
        verifyNextTag(22); // IA5String
        return deserializeString(false);
    }

    /**
     * Contents octets are passed to BigInteger as a big-endian two's-complement array, so a
     * leading 0xFF makes the value negative.
     */
    @Override
    public BigInteger deserializeInteger() throws FStruException {
        verifyNextTag(2); // INTEGER

        // Make a byte array of the appropriate length
        byte[] value = new byte[iValueLen];
        for (int i = 0; i < iValueLen; i++)
            value[i] =  (byte) readOctetFromInput();

        return new BigInteger(value);
    }

    public int deserializeEnumeration() throws FStruException {
        int value;

        verifyNextTag(10); // ENUMERATED

        // Build the int value
        value = 0;
        // Octets are shifted in big-endian order; with more than four octets, only the last four
        // remain in the int.
        for (int i = iValueLen; i > 0; i--) {
            value = (value << 8) + readOctetFromInput();
        }

        // And sign extend
        int shift = 32 - iValueLen * 8;
        if (shift < 0) {
            shift = 0;
        }

        return value << shift >> shift;
    }

    @Override
    public int deserializeIntegerAsInt() throws FStruException {
        int value;

        verifyNextTag(2); // INTEGER

        // Build the int value
        value = 0;
        // Same sign extension as in deserializeEnumeration; two octets 0xFF 0x00 give 0xFF00 << 16
        // >> 16 = -256.
        for (int i = iValueLen; i > 0; i--) {
            value = (value << 8) + readOctetFromInput();
        }

        // And sign extend
        int shift = 32 - iValueLen * 8;
        if (shift < 0) {
            shift = 0;
        }

        return value << shift >> shift;
    }

    /**
     * Same method as deserializeIntegerAsInt, over 64 bits, so up to eight octets keep their full
     * value.
     */
    public long deserializeIntegerAsLong() throws FStruException {
        long value;

        verifyNextTag(2); // INTEGER

        // Build the long value
        value = 0;
        for (int i = iValueLen; i > 0; i--) {
            value = (value << (long) 8) + readOctetFromInput();
        }

        // And sign extend
        int shift = 64 - iValueLen * 8;
        if (shift < 0) {
            shift = 0;
        }

        return value << shift >> shift;
    }

    public void deserializeNull() throws FStruException {
        verifyNextTag(5); // NULL
        // Any contents octets are read and discarded, so a NULL with a non-zero length still
        // leaves the stream aligned.
        for (int i = iValueLen; i > 0; i--) {
            readOctetFromInput();
        }
    }

    public String deserializeNumericString() throws FStruException {
        verifyNextTag(18); // NumericString
        return deserializeString(false);
    }

    /**
     * Each component after the first octet is encoded in base 128, with the high bit set on every
     * octet except the last one of that component.
     */
    public IDType deserializeIDType() throws FStruException {
        verifyNextTag(6); // OBJECT IDENTIFIER

        // The first byte encodes the first two components
        int value = readOctetFromInput();

        // Special bit codings for the first two IDType components
        int[] ids = new int[64]; // At most 64 components
        // The first octet holds two components as 40 * first + second; 0x2A (42) gives 1 and 2.
        ids[0] = value / 40;
        ids[1] = value % 40;
        int i = 2; // Next index in ids (as an output array)

        // Process the remaining bytes
        int oid = 0;
        // Octets 0x86 0x48 give (6 << 7) + 0x48 = 840, and the clear high bit of 0x48 stores 840
        // as one component.
        for (int j = 1; j < iValueLen; j++) {
            value = readOctetFromInput();

            // The check runs before the next 7-bit shift and rejects a component once the
            // accumulated value reaches 2^28.
            if (oid >= (1 << 28)) { // i.e >= 2^(32-4)
                throwFStruException("ID Component doesn't fit into an int type");
            }

            oid = (oid << 7) + (value & 0x7F);

            if ((value & 0x80) == 0) {
                // First bit is zero, so last byte of this ID Component
                if (i >= ids.length) {
                    throwFStruException("Object identifier has more than " + ids.length
                            + " components");
                }
                ids[i++] = oid;
                oid = 0;
            }
        }

        // Only the first i entries of ids are used for the result.
        return new IDType(null, ids, 0, i);
    }

    /**
     * Starts with a buffer of the declared length (empty for indefinite length) and lets the
     * contents method grow it as segments arrive.
     */
    @Override
    public byte[] deserializeOctetString() throws FStruException {
        byte[] value;

        verifyNextTag(4); // OCTET STRING

        iOctetStringLen = 0;
        octetStringByteArray = new byte[Math.max(0, iValueLen)];
        deserializeOctetStringContents();

        // When segments grew the array or filled less than it, a copy of exactly iOctetStringLen
        // bytes is returned.
        if (iOctetStringLen != octetStringByteArray.length) {
            value = new byte[iOctetStringLen];
            System.arraycopy(octetStringByteArray, 0, value, 0, iOctetStringLen);
            return value;
        }
        return octetStringByteArray;
    }

    /**
     * Writes the contents into the caller's array starting at offSet and returns the position just
     * after the last byte written.
     */
    public int deserializeOctetString(byte[] value, int offSet)
            throws FStruException {
        verifyNextTag(4); // OCTET STRING

        iOctetStringLen = offSet;
        octetStringByteArray = value;
        deserializeOctetStringContents();

        // The contents method replaces octetStringByteArray only when the data does not fit, so a
        // changed reference shows the caller's array was too small.
        if (value == octetStringByteArray) {
            return iOctetStringLen;
        } else {
            throw new ArrayIndexOutOfBoundsException(
                    "Byte array too small to hold ASN.1 octet string");
        }
    }

    /**
     * Appends contents at iOctetStringLen in octetStringByteArray, recursing through nested
     * constructed segments.
     */
    private synchronized void deserializeOctetStringContents()
            throws FStruException {
        if (!bConstructed) {
            // Grows to exactly the needed size and copies the bytes already stored; for example,
            // 10 stored bytes and a 5-byte segment give a 15-byte array.
            if (iOctetStringLen + iValueLen > octetStringByteArray.length) {
                byte[] temp = new byte[iOctetStringLen + iValueLen];
                if (iOctetStringLen > 0) {
                    System.arraycopy(octetStringByteArray, 0, temp, 0,
                            iOctetStringLen);
                }
                octetStringByteArray = temp;
            }

            for (int i = iValueLen; i > 0; i--) {
                octetStringByteArray[iOctetStringLen++] = (byte) readOctetFromInput();
            }
        } else {
            // Reads segments until the current frame ends, then pops the frame pushed for this
            // constructed string by verifyNextTag or by the enclosing call.
            while (deserializeTagAndLength()) {
                if (bConstructed) {
                    pushStack(iTag);
                }
                deserializeOctetStringContents();
            }

            popStack();
        }
    }

    public String deserializePrintableString() throws FStruException {
        verifyNextTag(19); // PrintableString
        return deserializeString(false);
    }

    public double deserializeDouble() throws FStruException {
        throw new FStruException("Double type deserializing not yet implemented");
    }

    /**
     * Returns the depth after the SEQUENCE frame was pushed; callers decode elements until
     * finishedBy with this depth returns true.
     */
    @Override
    public int deserializeSequence() throws FStruException {
        verifyNextTag(16); // SEQUENCE
        return iStackPos;
    }

    @Override
    public int deserializeSequenceOf() throws FStruException {
        return deserializeSequence();
    }

    public int deserializeSet() throws FStruException {
        verifyNextTag(17); // SET
        return iStackPos;
    }

    public int deserializeSetOf() throws FStruException {
        return deserializeSet();
    }

    /**
     * Expects YYMMDDhhmm with optional ss and a terminal Z or +hhmm/-hhmm; the seconds are read
     * only when a digit follows the minutes.
     */
    public Calendar deserializeUTCTime() throws FStruException {
        verifyNextTag(23); // UTCTime
        int tzOffset = 0;
        String timeAsString = deserializeString(false);
        int year = pick2Digits(timeAsString, 0);
        // Two-digit years below 50 fall in 2000 to 2049 and the rest in 1950 to 1999: "49" gives
        // 2049 and "50" gives 1950.
        year = (year < 50) ? 2000 + year : 1900 + year;
        int month = pick2Digits(timeAsString, 2);
        int dayOfMonth = pick2Digits(timeAsString, 4);
        int hour = pick2Digits(timeAsString, 6);
        int minute = pick2Digits(timeAsString, 8);
        int second = 0;
        int i = 10;
        char c;

        c = timeAsString.charAt(i);
        if ((c >= '0') && (c <= '9')) {
            second = pick2Digits(timeAsString, i);
            i += 2;
        }

        c = timeAsString.charAt(i);
        if ((c == '+') || (c == '-')) {
            byte sign = (byte) (c == '-' ? -1 : 1);
            // i is first advanced past the sign, so the hours come from i and the minutes from i +
            // 2; "-0500" gives -5 * 3600000 = -18000000 ms.
            tzOffset = sign * pick2Digits(timeAsString, ++i) * 60 * 60 * 1000
                    + sign * pick2Digits(timeAsString, i + 2) * 60 * 1000;

        } else if (c == 'Z') {
            tzOffset = 0;
        } else {
            throwFStruException("Confused UTC Time: No terminal Z or time zone offset");
        }

        // The month is zero-based in GregorianCalendar, so one is subtracted; no milliseconds are
        // read for UTCTime.
        GregorianCalendar calendar = new GregorianCalendar(year, month - 1, dayOfMonth, hour, minute, second);
        calendar.setTimeZone(buildTimeZone(tzOffset));
        return calendar;
    }

    public String deserializeT61String() throws FStruException {
        verifyNextTag(20); // T61String
        return deserializeString(false);
    }

    public String deserializeVideotexString() throws FStruException {
        verifyNextTag(21); // VideotexString
        return deserializeString(false);
    }

    public String deserializeVisibleString() throws FStruException {
        verifyNextTag(26); // VisibleString
        return deserializeString(false);
    }

    public String deserializeTeletexString() throws FStruException {
        return deserializeT61String();
    }

    public String deserializeISO646String() throws FStruException {
        return deserializeT61String();
    }

    /**
     * stackPos must be the depth returned when the constructed element was opened. At its end the
     * frame is popped and true is returned; otherwise the element header just read is pushed back
     * for the next deserialize call.
     */
    @Override
    public boolean finishedBy(int stackPos) throws FStruException {
        if (stackPos != iStackPos) {
            throwFStruException("Unexpected termination of constructed encodings");
        }

        if (!deserializeTagAndLength()) {
            popStack();
            return true;
        }
        setPushBackState();
        return false;
    }

    /**
     * Returns 0 when the current encoding has no more elements, with nothing pushed back in that
     * case.
     */
    public int watchNextTag() throws FStruException {
        if (deserializeTagAndLength()) {
            setPushBackState();
            return iTag;
        }
        return 0;
    }

    /**
     * Returns -1 both for an indefinite length and when no element follows; a header already
     * pushed back is reused.
     */
    public int watchNextValueLength() throws FStruException {
        if (bPushedBack) {
            return iValueLen;
        }

        if (deserializeTagAndLength()) {
            setPushBackState();
            return iValueLen;
        }

        return -1;
    }

    /**
     * Deserialize a string of characters that implements ASN.1 GeneralString,
     * T61String, BMPString, … types
     *
     * @param bmpStr Set true if BMPStrings
     * @exception FStruException If decoding fails
     */
    private String deserializeString(boolean bmpStr) throws FStruException {
        // BMPString uses two octets per character, so the capacity is half the octet count.
        StringBuffer sb = iValueLen > 0 ? new StringBuffer(iValueLen
                / (bmpStr ? 2 : 1)) : new StringBuffer();
        deserializeStringContents(sb, bmpStr);
        return sb.toString();
    }

    /**
     * Primitive contents are appended directly; constructed contents are walked segment by segment
     * until their frame ends and is popped.
     */
    private void deserializeStringContents(StringBuffer sb, boolean bmpString)
            throws FStruException {
        if (bConstructed) {
            while (deserializeTagAndLength()) {
                if (bConstructed) {
                    pushStack(iTag);
                }
                deserializeStringContents(sb, bmpString);
            }
            popStack();
        } else {
            if (bmpString) {
                int i;
                for (i = iValueLen; i >= 2; i -= 2) {
                    // Each pair of octets forms one big-endian 16-bit char.
                    sb.append((char) ((readOctetFromInput() << 8) | (readOctetFromInput() & 0xFF)));
                }
                if (i > 0) {
                    readOctetFromInput(); /* Skip odd trailing octet */
                }
            } else {
                for (int i = iValueLen; i > 0; i--) {
                    // Each octet becomes the char with the same value, 0 to 255.
                    sb.append((char) readOctetFromInput());
                }
            }
        }
    }

    /**
     * Reads the next header and checks it against the pending implicit tag if one is set,
     * otherwise against tag; a constructed match is pushed as a new frame.
     */
    private void verifyNextTag(int tag) throws FStruException {
        if (!deserializeTagAndLength()) {
            throwFStruException("Should has one more tag, but none");
        }
        if (iImplicitTag != 0) {
            if (iImplicitTag != iTag) {
                throwFStruException("Read a tag: " + tag2String(iTag) + ", but should be (implicit): "
                        + tag2String(iImplicitTag) + " / original data tag " + tag2String(tag));
            }
        } else {
            if (iTag != tag) {
                throwFStruException("Read a tag: " + tag2String(iTag) + " but should be: " + tag2String(tag));
            }
        }

        // The implicit tag is cleared when the element is primitive, or when findTagClass gives 0
        // for tag and assertUniversalStringTag rejects it; otherwise it is kept after this check.
        if (!bConstructed
                || ((findTagClass(tag) == 0) && !assertUniversalStringTag(tag))) {
            iImplicitTag = 0;
        }

        if (bConstructed) {
            pushStack(tag);
        }
    }

    /**
     * Reads one identifier and length header into iTag, bConstructed and iValueLen, and returns
     * false when the current encoding has no more elements.
     */
    private boolean deserializeTagAndLength() throws FStruException {
        int tagClass;
        int octet;

        // See if have one pushed back state
        if (bPushedBack) {
            bPushedBack = false;
            return true;
        }

        // An iTag of 0 marks that the end of input has been reached
        if (iTag == 0) {
            return false;
        }

        // Check if reached the end of the constructed contents section
        int nextOctetCount = oCurrentStack.stackVal[iStackIndex];
        // A definite-length frame ends once the read count reaches its end offset; an indefinite
        // frame has -1 here and ends only at a zero tag.
        if ((nextOctetCount >= 0) && (iReadOctetCount >= nextOctetCount)) {
            return false;
        }

        // OK, reading a tag now
        octet = readOctetFromInput();

        bConstructed = (octet & CONSTRUCTED_BIT) != 0;

        switch (octet & TAG_CLASS_MASK) {
            case UNIVERSAL_TAG_VAL:
                tagClass = 0; // UNIVERSAL
                break;
            case APPLICATION_TAG_VAL:
                tagClass = 1; // APPLICATION
                break;
            case CONTEXT_TAG_VAL:
                tagClass = 2; // CONTEXT
                break;
            case PRIVATE_TAG_VAL:
                tagClass = 3; // PRIVATE
                break;
            default:
                tagClass = 0;
                break;
        }

        iTag = octet & TAG_MASK;
        // Long form: for example 0x1F 0x81 0x05 gives (1 << 7) + 5 = 133; values above 0x3FFFFFFF
        // are rejected before they could overflow the int.
        if (iTag == BIG_TAG_VAL) {
            long tagVal = 0;
            do {
                octet = readOctetFromInput();
                tagVal = (tagVal << 7) + (octet & 0x7F);
                if (tagVal > 0x3FFFFFFF) {
                    throwFStruException("Tag number not valid");
                }
            } while ((octet & 0x80) != 0);
            iTag = (int) tagVal;
        }

        iTag = buildTag(tagClass, iTag);

        // And read value length
        iValueLen = readOctetFromInput();

        // Short lengths are below 128; 0x80 means indefinite and returns at once, skipping the
        // bound checks below.
        if (iValueLen >= 128) {
            if (iValueLen == 128) {
                iValueLen = -1; // Use -1 to indicate uncertain length
                return true;
            }

            long longLen = 0;
            // The low seven bits count the length octets that follow: 0x82 0x01 0x00 gives 256,
            // and lengths of 2^31 or more are rejected.
            for (int i = iValueLen & 0x7F; i > 0; i--) {
                octet = readOctetFromInput();
                longLen = (longLen << 8) | octet;
                if (longLen >= (((long) 1) << 31)) {
                    throwFStruException("Length value too big");
                }
            }
            iValueLen = (int) longLen;
        }

        // The contents must fit into the enclosing encoding and the available data
        if ((nextOctetCount >= 0) && (iValueLen > nextOctetCount - iReadOctetCount)) {
            throwFStruException("Length value exceeds enclosing encoding");
        }
        // Only for a ByteArrayInputStream can the remaining input be checked up front, using
        // available().
        if ((oInputStream instanceof ByteArrayInputStream)
                && (iValueLen > ((ByteArrayInputStream) oInputStream).available())) {
            throwFStruException("Length value exceeds remaining input data");
        }
        // A built tag of 0 is treated as the end marker of an indefinite encoding, and its length
        // octet has already been read.
        return iTag != 0;
    }

    /**
     * Get just two digits out of a string at the given offset and format as a
     * decimal number
     *
     * @param s String to get characters from
     * @param index Offset within string
     * @return Decimal number
     */
    private final int pick2Digits(String s, int index)
            throws FStruException {
        char d2;
        char d1;

        // Two digits at index and index + 1 form a decimal such as "07" -> 7. When fewer than two
        // characters remain, both are set to char 0 and no exception is thrown, so the result is
        // (0 - '0') * 10 + (0 - '0') = -528.
        if (index + 1 < s.length()) {
            d1 = s.charAt(index);
            d2 = s.charAt(index + 1);
            if ((d1 < '0') || (d1 > '9') || (d2 < '0') || (d2 > '9')) {
                throwFStruException("Confused time: should be digits but: " + d1 + d2);
            }
        } else {
            d1 = d2 = 0;
        }

        return (d1 - '0') * 10 + (d2 - '0');
    }

    /**
     * Read an octet from the input stream.
     *
     * @return The octet read
     * @exception FStruException If a read error occurred
     */
    private int readOctetFromInput() throws FStruException {
        try {
            int i = oInputStream.read();
            if (i < 0) {
                throw new FStruException(new EOFException("The end of input data is unexpected"));
            }
            // Only octets actually returned are counted, which keeps frame end offsets and the
            // offsets in error messages accurate.
            iReadOctetCount++;
            return i;
        } catch (IOException e) {
            throw new FStruException(e);
        }
    }

    /**
     * Make a TimeZone object from the offset to GMT This will check if the java
     * runtime knows of this time zone and if so will use that. If not it will
     * make one without daylight saving records but at least something that is
     * close
     *
     * @param tzOffset Time zone GMT offset in milliseconds
     * @return New {@link TimeZone} object (or GMT_TIME_ZONE)
     */
    private static TimeZone buildTimeZone(int tzOffset) {
        // getAvailableIDs lists the IDs whose raw offset matches. The first one is used only if
        // getTimeZone returns a zone with that same ID; otherwise GMT is used for offset 0, or a
        // fixed-offset zone without daylight rules.
        TimeZone timeZone = null;
        String[] ids = TimeZone.getAvailableIDs(tzOffset);
        if ((ids == null) || (ids.length == 0)
                || !(timeZone = TimeZone.getTimeZone(ids[0])).getID().equals(
                ids[0])) {
            timeZone = (tzOffset == 0) ? GMT_TIME_ZONE : new SimpleTimeZone(tzOffset, "???");
        }
        return timeZone;
    }

    /**
     * Returns true when the next tag differs from tag, including when no element follows, since
     * watchNextTag then returns 0.
     */
    public boolean isNextDefault(int tag) throws FStruException {
        return tag != watchNextTag();
    }

    /**
     * The tag applies to the next verifyNextTag call, which matches it in place of the type's
     * universal tag.
     */
    @Override
    public void setNextImplicit(int tag) {
        iImplicitTag = tag;
    }

    @Override
    public boolean isNextOptional(int tag) throws FStruException {
        return isNextDefault(tag);
    }

    /**
     * A definite frame must have been read exactly to its end offset. An indefinite frame may only
     * be popped right after its end marker, while iTag is still 0.
     */
    private void popStack() throws FStruException {
        int expectedReadOctetCount = oCurrentStack.stackVal[iStackIndex];

        if ((expectedReadOctetCount < 0) && (iTag != 0)) {
            throwFStruException("Contents octets not used up");
        }
        if ((expectedReadOctetCount >= 0) && (expectedReadOctetCount != iReadOctetCount)) {
            throwFStruException("Contents octets not used up");
        }

        // Moving below index 0 steps back into the previous block's last pair; the later block
        // stays linked and is reused by pushStack.
        iStackIndex -= 2;
        if (iStackIndex < 0) {
            oCurrentStack = oCurrentStack.prevStack;
            iStackIndex = oCurrentStack.stackVal.length - 2;
        }
        // -1 is non-zero, so deserializeTagAndLength no longer treats the end marker as the end of
        // input and can continue in the enclosing level.
        iTag = -1; // Insure we make it throw exception if try to read tag in contents

        iStackPos--;
    }

    /**
     * Records the end offset and tag of the constructed element whose header was just read, so it
     * must be called before any of its contents are read.
     */
    private void pushStack(int tag) {
        iStackIndex += 2;

        // With the default 32 frames per block, the 33rd push moves to a second block, which is
        // created only the first time and then kept.
        if (iStackIndex >= oCurrentStack.stackVal.length) {
            if (oCurrentStack.nextStack == null) {
                DeserializeStack nextDecodeStack = new DeserializeStack();
                oCurrentStack.nextStack = nextDecodeStack;
                nextDecodeStack.prevStack = oCurrentStack;
                nextDecodeStack.stackVal = new int[oCurrentStack.stackVal.length];
            }

            oCurrentStack = oCurrentStack.nextStack;
            iStackIndex = 0;
        }

        // For example, a header finishing at offset 10 with length 5 gives end offset 15; an
        // indefinite length stores -1.
        oCurrentStack.stackVal[iStackIndex] = iValueLen >= 0 ? iReadOctetCount + iValueLen : -1;
        oCurrentStack.stackVal[iStackIndex + 1] = tag;

        iStackPos++;
    }

    private final void setPushBackState() {
        bPushedBack = true;
    }

    /**
     * Set up decoder ready for decoding a new input stream
     *
     * @param inputStream Stream with ASN.1 encoded data
     */
    private void initInputStream(InputStream inputStream) {
        // Resets the reading state and rewinds to the first stack block, so later blocks are
        // reused instead of reallocated.
        oInputStream = inputStream;
        bPushedBack = false;
        iReadOctetCount = 0;
        while (oCurrentStack.prevStack != null) {
            oCurrentStack = oCurrentStack.prevStack;
        }
        // The outer frame has no end offset, so the top level ends only at end of input or at a
        // zero tag.
        oCurrentStack.stackVal[0] = -1; // Insure never reach end of data
        oCurrentStack.stackVal[1] = 0x10; // UNIVERSAL 16 is dud tag to sync up with
        iStackPos = 0;
        iStackIndex = 0;
        // A non-zero starting tag lets the first deserializeTagAndLength read instead of reporting
        // the end.
        iTag = 0x10;
        iImplicitTag = 0;
    }

    /**
     * Consumes the next element without decoding it, so optional or unknown elements can be passed
     * over.
     */
    public void passOverNext() throws FStruException {
        int i;

        if (!deserializeTagAndLength()) {
            throwFStruException("It is the end of (nested) encodings: can't skip next element");
        }

        // With a definite length, even a constructed element is skipped as raw octets, without
        // entering its contents.
        if (iValueLen >= 0) {
            for (int j = iValueLen; j > 0; j--) {
                readOctetFromInput();
            }
        } else {
            // Only unwind the levels opened by the skipped element
            int thisLevel = iStackPos;
            pushStack(iTag);
            while (iStackPos > thisLevel) {
                while (deserializeTagAndLength()) {
                    if (iValueLen < 0) {
                        pushStack(iTag);
                    }
                    for (i = iValueLen; i > 0; i--) {
                        readOctetFromInput();
                    }
                }
                popStack();
            }
        }
    }

    /**
     * Appends the current read offset so that errors point into the input.
     */
    private void throwFStruException(String message) throws FStruException {
        throw (new FStruException(message + " (offset " + iReadOctetCount + ")"));
    }

    /**
     * One block of the frame stack; blocks stay chained both ways so pops can step back and later
     * pushes can reuse them.
     */
    private static final class DeserializeStack {
        private int[] stackVal;
        private DeserializeStack prevStack;
        private DeserializeStack nextStack;
    }
}
