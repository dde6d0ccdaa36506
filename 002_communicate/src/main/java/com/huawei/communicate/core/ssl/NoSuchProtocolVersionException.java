/*
 * Checked exception for an unsupported protocol version; Context rethrows it as
 * SSLIntializtionException with code 12.
 */
package com.huawei.communicate.core.ssl;

public class NoSuchProtocolVersionException extends java.lang.Exception {
    private static final long serialVersionUID = 5097877471515963317L;

    public NoSuchProtocolVersionException() {
    }

    public NoSuchProtocolVersionException(String s) {
        super(s);
    }

    public NoSuchProtocolVersionException(String s, Throwable cause) {
        super(s, cause);
    }
}
