/*
 * Wraps another X509TrustManager so that server certificate checks can be switched off. Client
 * checks and the accepted-issuer list always go to the wrapped manager. The flag starts true, so
 * by default server chains are fully checked.
 */
package com.huawei.communicate.core.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class X509TrustManagerWrapper implements X509TrustManager {
    private X509TrustManager trustManager = null;
    private boolean bAuthPeer = true;

    public X509TrustManagerWrapper(X509TrustManager wrappedTrustManager) {
    	  trustManager = wrappedTrustManager;
    }

    public void checkClientTrusted(X509Certificate[] cerChain, String authType)
     throws CertificateException {
     	  trustManager.checkClientTrusted(cerChain, authType);
    }

    public void checkServerTrusted(X509Certificate[] cerChain, String authType)
	    throws CertificateException {
	    // When the flag is false, any server chain and auth type pass without exception.
	    if (authPeer()) {
	      trustManager.checkServerTrusted(cerChain, authType);
      }
	  }

    public X509Certificate[] getAcceptedIssuers() {
   	  return trustManager.getAcceptedIssuers();
    }

    public boolean authPeer() {
    	return bAuthPeer;
    }
   	
    /**
     * Protected, so the flag can only be changed from this package or a subclass.
     */
    protected void setAuthPeer(boolean auth) {
    	bAuthPeer = auth;
    }
}
