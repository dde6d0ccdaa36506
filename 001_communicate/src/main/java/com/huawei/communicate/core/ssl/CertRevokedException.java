/*
 * Marks a revoked certificate; as a CertificateException it fits wherever that type is declared.
 */
package com.huawei.communicate.core.ssl;

import java.security.cert.CertificateException;

/**
 * 证书被吊销了
 */
public class CertRevokedException extends CertificateException {

    public CertRevokedException() {
        super();
    }

    public CertRevokedException(String msg) {
        super(msg);
    }
}
