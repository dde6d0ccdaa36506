/*
 * Certificate exception thrown when no current revocation list covers a certificate's issuer; a
 * cause can be attached through initCause.
 */
package com.huawei.communicate.impl.core.ssl;

import java.security.cert.CertificateException;

/**
 * CRL证书错误异常，可以被打上原因的异常
 * 
 * 
 */
public class CRLInvalidException extends CertificateException
{

    private static final long serialVersionUID = 1184953506883738544L;

    public CRLInvalidException()
    {
        super();
    }

    public CRLInvalidException(String msg)
    {
        super(msg);
    }

}
