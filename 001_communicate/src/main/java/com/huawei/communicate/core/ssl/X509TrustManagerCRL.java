package com.huawei.communicate.core.ssl;

import java.io.IOException;
import java.security.cert.CRL;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class X509TrustManagerCRL extends X509TrustManagerWrapper {
    private CRL[] peerCRL = null;

    public X509TrustManagerCRL(X509TrustManager trustManager) {
	     super(trustManager);
    }
		
    /**
     * check whether revoked or not
     * @param cerChain the certificate chain
     * @param authType the method of the authentication
     *
     * @exception CertificateException if server not trusted or encounters the invalid CRL
     */
    @Override
    public void checkServerTrusted(X509Certificate[] cerChain, String authType)
	    throws CertificateException {
	    if (!authPeer()) {
	        return;
      }
	    super.checkServerTrusted(cerChain, authType);

	    if (peerCRL != null) {
	        X509Certificate cert = null;
	        int cert_len = cerChain.length;
	        String cert_issuer_name = null;
	        Collection col = new ArrayList(cert_len);
	        X509CRLSelector crlsel = new X509CRLSelector();
	        int crl_len = peerCRL.length;
	        if (crl_len > 0) {
	            for (int i = 0; i < cert_len; i++) {
	                cert = cerChain[i];
	                cert_issuer_name = cert.getIssuerX500Principal().getName();
	                col.clear();
	                col.add(cert_issuer_name);
	                try {
	                    crlsel.setIssuerNames(col);
	                } catch (IOException ioex) {
	                	CRLInvalidException ex = new CRLInvalidException("No CRL is available. Pleaes update the CRL.");
	                	ex.initCause(ioex);
	                	throw ex;
	                }				
	                CRL[] valid_crls = filterCRL(crlsel);
	                if (valid_crls == null || valid_crls.length == 0) {
	                   throw new CRLInvalidException("No CRL is available. Pleaes update the CRL.");	     				    	
	                }

	                for(int j = 0; j < valid_crls.length; j++) {
	                   validateCert(valid_crls[j], cert); 
	                }
	            }
	        }
      }
	  }

    /**
     * check if the certificate is revoked by a CRL
     * @param crl certificate revocation list
     * @param cerChain the certificate to check
     *
     * @exception CertRevokedException if the certificate has been revoked
     */
    private void validateCert(CRL crl, X509Certificate cerChain) throws CertRevokedException {
	    boolean isRevoked = crl.isRevoked(cerChain);
	    if(isRevoked) {
	        throw new CertRevokedException("Peer\'s certificate has revoked.");
        }
  	}

    /**
     * set CRL files
     * @param crl array of CRL
     */
	public void setCRLs(CRL[] crl) {
		  peerCRL = crl;
	}

    /**
     * Filter the CRL list by crtieria, keeping only CRLs whose next update is still ahead
     * @param crlsel the filtering criteria
     * @return valid CRL list as an array
     *
     * @exception CertificateException if a certificate cannot be encoded or decoded.
     */
	private CRL[] filterCRL(X509CRLSelector crlsel)
	        throws CertificateException {
		  int crl_len = peerCRL.length;
		  List tempcrl = new ArrayList(crl_len);
		  X509CRL xcrl = null;
		  Date current_date = new Date(System.currentTimeMillis());
		  for(int i = 0; i < crl_len; i++) {
		      if (crlsel.match(peerCRL[i])) {
			         xcrl = (X509CRL)peerCRL[i];

        		     if (current_date.before(xcrl.getNextUpdate())) {
		               tempcrl.add(xcrl);			     
        		     }
        	}
		  }
		
		  return (CRL[])tempcrl.toArray(new CRL[tempcrl.size()]);
	}

}
