package com.huawei.communicate.impl.util;

/**
 * Hex text conversions: two hex characters per byte.
 */
public final class StrUtil {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StrUtil() {
    }

    /**
     * Converts bytes to lower-case hex text, two characters per byte.
     *
     * @param bytes the bytes
     * @return the hex text ("" for an empty array)
     * @throws IllegalArgumentException if bytes is null
     */
    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes is null");
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Converts hex text (upper or lower case, two characters per byte) to bytes.
     *
     * @param hex the hex text
     * @return the bytes
     * @throws IllegalArgumentException if hex is null, of odd length or holds a non-hex character
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            throw new IllegalArgumentException("hex is null");
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("hex text has odd length " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = hexValue(hex.charAt(2 * i));
            int low = hexValue(hex.charAt(2 * i + 1));
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex character at " + (2 * i));
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }
}
