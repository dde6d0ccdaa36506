/* Stand-in replacement for the outside ASN.1 runtime (net.commustru), written for this project from its call sites. */
package net.commustru.fstru;

import java.math.BigInteger;

/**
 * Writes ASN.1 values. Tags are ints made by {@link #buildTag(int, int)}.
 */
public abstract class Encoder {
    /** Largest tag number a tag value can hold. */
    static final int MAX_TAG_NUMBER = 0x3FFFFFFF;

    /**
     * Builds a tag value: the tag class (0 universal, 1 application, 2 context, 3 private)
     * in the top two bits, the tag number below.
     *
     * @param tagClass tag class, 0..3
     * @param number tag number, 0..0x3FFFFFFF
     * @return the tag value
     */
    public static int buildTag(int tagClass, int number) {
        if (tagClass < 0 || tagClass > 3 || number < 0 || number > MAX_TAG_NUMBER) {
            throw new IllegalArgumentException("Invalid tag: class " + tagClass + ", number " + number);
        }
        return (tagClass << 30) | number;
    }

    /**
     * Opens a SEQUENCE (or the pending implicit tag), to be closed by {@link #finishedBy(int)}.
     *
     * @return the nesting number of the opened value
     * @throws FStruException if the value cannot be opened
     */
    public abstract int serializeSequence() throws FStruException;

    /**
     * Opens a SEQUENCE OF (or the pending implicit tag), to be closed by {@link #finishedBy(int)}.
     *
     * @return the nesting number of the opened value
     * @throws FStruException if the value cannot be opened
     */
    public abstract int serializeSequenceOf() throws FStruException;

    /**
     * Closes the constructed value opened with nesting number {@code nr}.
     *
     * @param nr the number returned when the value was opened
     * @throws FStruException if {@code nr} is not the innermost open value
     */
    public abstract void finishedBy(int nr) throws FStruException;

    /**
     * Writes an INTEGER.
     *
     * @param value the value
     * @throws FStruException if the value cannot be written
     */
    public abstract void serializeInteger(int value) throws FStruException;

    /**
     * Writes an INTEGER.
     *
     * @param value the value, not null
     * @throws FStruException if the value is null or cannot be written
     */
    public abstract void serializeInteger(BigInteger value) throws FStruException;

    /**
     * Writes an OCTET STRING.
     *
     * @param value the value, not null
     * @throws FStruException if the value is null or cannot be written
     */
    public abstract void serializeOctetString(byte[] value) throws FStruException;

    /**
     * Makes the next value be written with {@code tag} instead of its universal tag.
     *
     * @param tag a tag from {@link #buildTag(int, int)}
     * @throws FStruException if the tag is invalid
     */
    public abstract void setNextImplicit(int tag) throws FStruException;
}
