/*
 * Gathers trusted certificates and CRLs into lists, then builds trust managers on demand: the
 * certificate list is turned into a JKS key store through MaterialFactory, a SunX509
 * TrustManagerFactory is initialized from it, and each resulting manager is wrapped in an
 * X509TrustManagerCRL carrying the CRLs and the peer-authentication flag. Certificates, CRLs and
 * the flag must be set before getTrustManagers, since each call reads their current values.
 */
package com.huawei.communicate.core.ssl;

import com.huawei.communicate.core.ssl.util.MaterialFactory;

import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustMaterial {
    /* CRLs */
    private List peerCRLs = null;
    private static final int CRL_SIZE = 16;

    // Signer certificates
    private List trustCerts = null;
    private static final int CERT_SIZE = 16;

    private boolean bAuthPeer = true;
    private MaterialFactory theMaterialBuilder;

    /**
     * Create an empty TrustMaterial.
     */
    public TrustMaterial() {	
	    peerCRLs = new ArrayList(CRL_SIZE);
	    trustCerts = new ArrayList(CERT_SIZE);
	    theMaterialBuilder = new MaterialFactory();
    }

    /**
     * The flag only reaches trust managers created by later getTrustManagers calls; managers
     * already returned keep their old value.
     */
    public void setAuthPeer(boolean authPeer) {
      bAuthPeer = authPeer;
    }

    public boolean authPeer() {
      return bAuthPeer;
    }

    public void addCRL(CRL crl) {
	    peerCRLs.add(crl);
    }

    public void addCRL(String CRLFile) 
	    throws FileNotFoundException, CertificateException, CRLException {
	    // A null result from the loader adds nothing and raises no error.
	    CRL[] crls = theMaterialBuilder.loadCRLs(CRLFile);
	    if (crls != null) {
	        int size = crls.length;
	        for (int i = 0; i < size; i++) {
		          peerCRLs.add(crls[i]);
            }
        }
    }

    public void addTrustCert(Certificate cert) {
	    trustCerts.add(cert);
    }

    public void addTrustCert(String certFile)
     throws CertificateException, FileNotFoundException {
 	    Certificate[] certs = theMaterialBuilder.loadCerts(certFile);
	    if (certs != null) {
	        int size = certs.length;
	        for (int i = 0; i < size; i++) {
		          trustCerts.add(certs[i]);
            }
        }
     }
    
    /**
     * get the <code>KeyStore</code>
     * @return a <code>KeyStore</code>
     */
    protected KeyStore getKeyStore() throws KeyStoreException {
	  // A new store is built from the whole certificate list on every call, so certificates added
	  // since the last call are included.
	  return theMaterialBuilder.loadKeyStore(trustCerts, "JKS");
    }

    public TrustManager[] getTrustManagers() throws NoSuchAlgorithmException, KeyStoreException {
	  KeyStore trustStore = getKeyStore();

	  TrustManagerFactory tmf = null;
    tmf = TrustManagerFactory.getInstance("SunX509"); //$NON-NLS-1$
		tmf.init(trustStore);

    return getWrappedTrustManagers(tmf.getTrustManagers());
    }

    private TrustManager[] getWrappedTrustManagers(TrustManager[] tms) {
	    // CRLs are copied into an array here, so CRLs added later do not reach managers already
	    // returned.
	    CRL[] crls = (CRL[])peerCRLs.toArray(new CRL[peerCRLs.size()]);
	    int len = tms.length;
	    X509TrustManagerCRL[] crlTMs = new X509TrustManagerCRL[len];
	    for(int i=0;i<len; i++) {
	        // Each factory manager is cast to X509TrustManager, so a manager of any other type
	        // would raise ClassCastException.
	        crlTMs[i] = new X509TrustManagerCRL((X509TrustManager)tms[i]);
	        crlTMs[i].setCRLs(crls);
	        crlTMs[i].setAuthPeer(bAuthPeer);
        }

	    return crlTMs;
    }
}
