/*
 * Certificate exception thrown when a peer certificate is listed as revoked in a matching
 * revocation list.
 */
package com.huawei.communicate.impl.core.ssl;

import java.security.cert.CertificateException;

/**
 * 证书被吊销的异常，打上新异常
 * 
 * 
 */
public class CertRevokedException extends CertificateException
{

    private static final long serialVersionUID = 4502502865196500739L;

    /**
     * 意为不信任，可以是吊销的证书等
     */
    public CertRevokedException(String msg)
    {
        super(msg);
    }

    /**
     * Leaves the message null; the string constructor is the one that carries detail text.
     */
    public CertRevokedException()
    {
    }

}
