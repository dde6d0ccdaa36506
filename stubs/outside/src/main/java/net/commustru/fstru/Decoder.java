/* Stand-in replacement for the outside ASN.1 runtime (net.commustru), written for this project from its call sites. */
package net.commustru.fstru;

import java.math.BigInteger;

/**
 * Reads ASN.1 values. Tags are ints made by {@link #buildTag(int, int)}: the tag class in the
 * top two bits, the tag number below, so that a universal tag equals its number.
 */
public abstract class Decoder {
    private static final String[] CLASS_NAMES = {"UNIVERSAL", "APPLICATION", "CONTEXT", "PRIVATE"};

    /**
     * Builds a tag value; the same encoding as {@link Encoder#buildTag(int, int)}.
     *
     * @param tagClass tag class, 0..3
     * @param number tag number, 0..0x3FFFFFFF
     * @return the tag value
     */
    public static int buildTag(int tagClass, int number) {
        return Encoder.buildTag(tagClass, number);
    }

    /**
     * @param tag a tag value
     * @return its tag class, 0 for universal
     */
    public static int findTagClass(int tag) {
        return tag >>> 30;
    }

    /**
     * @param tag a tag value
     * @return a readable form such as {@code [CONTEXT 2]}
     */
    public static String tag2String(int tag) {
        return "[" + CLASS_NAMES[findTagClass(tag)] + " " + (tag & Encoder.MAX_TAG_NUMBER) + "]";
    }

    /**
     * @param tag a tag value
     * @return true if it is the universal tag of a string type (which may be constructed)
     */
    public static boolean assertUniversalStringTag(int tag) {
        switch (tag) {
            case 3: // BIT STRING
            case 4: // OCTET STRING
            case 12: // UTF8String
            case 18: // NumericString
            case 19: // PrintableString
            case 20: // T61String
            case 21: // VideotexString
            case 22: // IA5String
            case 25: // GraphicString
            case 26: // VisibleString
            case 27: // GeneralString
            case 28: // UniversalString
            case 30: // BMPString
                return true;
            default:
                return false;
        }
    }

    /**
     * @return the next INTEGER
     * @throws FStruException if the next value is not an INTEGER
     */
    public abstract BigInteger deserializeInteger() throws FStruException;

    /**
     * @return the next INTEGER as an int
     * @throws FStruException if the next value is not an INTEGER
     */
    public abstract int deserializeIntegerAsInt() throws FStruException;

    /**
     * @return the next OCTET STRING
     * @throws FStruException if the next value is not an OCTET STRING
     */
    public abstract byte[] deserializeOctetString() throws FStruException;

    /**
     * Enters the next SEQUENCE.
     *
     * @return its nesting number, for {@link #finishedBy(int)}
     * @throws FStruException if the next value is not a SEQUENCE
     */
    public abstract int deserializeSequence() throws FStruException;

    /**
     * Enters the next SEQUENCE OF.
     *
     * @return its nesting number, for {@link #finishedBy(int)}
     * @throws FStruException if the next value is not a SEQUENCE OF
     */
    public abstract int deserializeSequenceOf() throws FStruException;

    /**
     * Tests whether the constructed value {@code nr} has no element left; if so, leaves it.
     *
     * @param nr the nesting number of the value
     * @return true if the value was left, false if an element remains
     * @throws FStruException if {@code nr} is not the innermost value or the input is bad
     */
    public abstract boolean finishedBy(int nr) throws FStruException;

    /**
     * Tests whether an optional element with {@code tag} is absent.
     *
     * @param tag the tag the element would have
     * @return true if the next tag differs or nothing is left
     * @throws FStruException if the input is bad
     */
    public abstract boolean isNextOptional(int tag) throws FStruException;

    /**
     * Makes the next value be expected with {@code tag} instead of its universal tag.
     *
     * @param tag a tag from {@link #buildTag(int, int)}
     */
    public abstract void setNextImplicit(int tag);

    /**
     * Skips the next element, whatever it is.
     *
     * @throws FStruException if no element is left or the input is bad
     */
    public abstract void passOverNext() throws FStruException;
}
