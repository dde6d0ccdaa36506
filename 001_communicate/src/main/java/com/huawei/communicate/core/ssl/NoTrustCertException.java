package com.huawei.communicate.core.ssl;

/**
 * This exception is used when no trust certs added for peer checking.
 */
public class NoTrustCertException extends Exception {

      
    public NoTrustCertException() {
    	  super();
    }

 
    public NoTrustCertException(String s) {
    	  super(s);
    }
        
    public NoTrustCertException(String s, Throwable throwable) {
    	  super(s, throwable);
    }
}
