/* Stand-in replacement for the outside ASN.1 runtime (net.commustru), written for this project from its call sites. */
package net.commustru.util;

/**
 * Formatting of ASN.1 values for printing.
 */
public final class FStruFormat {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private FStruFormat() {
    }

    /**
     * @param value an OCTET STRING value, may be null
     * @return the value in ASN.1 hex notation, e.g. {@code '0A0B'H}, or "null"
     */
    public static String convertToString(byte[] value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length * 2 + 3).append('\'');
        for (byte b : value) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.append("'H").toString();
    }
}
