/* Stand-in replacement for the outside ASN.1 runtime (net.commustru), written for this project from its call sites. */
package net.commustru.util;

import java.util.Arrays;

/**
 * An ASN.1 BIT STRING value: bits packed into bytes, most significant bit first.
 */
public class BinaryString {
    private final byte[] bits;

    private final int bitCount;

    /**
     * @param bits the packed bits
     * @param offset index of the first byte in {@code bits}
     * @param bitCount number of bits
     * @param copy true to copy the bytes, false to keep a reference to {@code bits}
     */
    public BinaryString(byte[] bits, int offset, int bitCount, boolean copy) {
        int byteCount = (bitCount + 7) / 8;
        if (copy || offset != 0) {
            this.bits = Arrays.copyOfRange(bits, offset, offset + byteCount);
        } else {
            this.bits = bits;
        }
        this.bitCount = bitCount;
    }

    /**
     * @return the bits as {@code '0101'B}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(bitCount + 3).append('\'');
        for (int i = 0; i < bitCount; i++) {
            sb.append((bits[i / 8] & (0x80 >>> (i % 8))) != 0 ? '1' : '0');
        }
        return sb.append("'B").toString();
    }
}
