/*
 * Marks a CRL that cannot be used; as a CertificateException it fits wherever that type is
 * declared.
 */
package com.huawei.communicate.core.ssl;

import java.security.cert.CertificateException;

/**
 * CRL文件无效
 */
public class CRLInvalidException extends CertificateException {

	 public CRLInvalidException() {
		    super();
	    }

	 public CRLInvalidException(String msg) {
		        super(msg);
	    }

}
