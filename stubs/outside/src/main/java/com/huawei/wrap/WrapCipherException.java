/*
 * Stand-in replacement for the platform's outside code (com.huawei.wrap), written from the
 * project's call sites; the real platform library is not available to this build.
 */
package com.huawei.wrap;

/**
 * Thrown by {@link WrapUtil#decryptByWorkingKey(char[])} when a text cannot be decrypted: no or a
 * malformed working key, a text that is not Base64(IV + ciphertext), or a failed GCM tag check.
 */
public class WrapCipherException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message and a cause.
     *
     * @param message what went wrong
     * @param cause the underlying failure
     */
    public WrapCipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
