package com.huawei.communicate.core.ssl;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Used for secure communication between client and server
 *
 * <p>SSL is required for authentication and encryption of network between
 * client and server.
 * <p>SSL's key material consists of some crypto functionaries.
 * KeyStore is a repository of certificates used for authentication of
 * clients and servers. TrustStore is a repository of certificates used for
 * determinining whether to trust clients or servers.
 * <p>The following is an example that a user authenticates another user.
 * <pre>
 * <code>SSL ssl=new SSL();
 * ssl.addTrustMaterial( new TrustMaterial() );
 * ssl.addKeyMaterial( new KeyMaterial( <file>, <storePass>, <keyPass>, <type> ) );</code>
 * SocketFactory sf = ssl.createSocketFactory();
 * Socket socket = sf.createSocket( <host>, <port> );
 * <code>((SSLSocket) socket).startHandshake();</code>
 * ...
 * </pre>
 * If the handshake succeeds, data transmission through the
 * <code>socket</code> is encrypted.
 *
 */
public class SSL {
    private KeyMaterial theKeyMaterial;
    private TrustMaterial theTrustMaterial;

    private String enabledProtocolVersion = "TLSv1";
    private boolean bAuthPeer = true;
    private String enabledCipherSuites[] = null; 
    private static List supportedCipherSuites = null;

    public SSL() {
	setEnabledProtocolVersion(enabledProtocolVersion);
	theTrustMaterial = new TrustMaterial();

	/* Get supported cipher suites from JSSE */
	SSLSocketFactory sf = (SSLSocketFactory)SSLSocketFactory.getDefault();
	String cs[] = sf.getSupportedCipherSuites();
        supportedCipherSuites = Arrays.asList(cs);
        enabledCipherSuites = cs;
    }

    /**
     * Set whether we attempt to authenticate the server while performing
     * SSL handshake.
     * 
     * @param authPeer true if attempt to authenticate the server.
     */
    public void setAuthPeer(boolean authPeer) {
        bAuthPeer = authPeer;
    }

    /**
     * Get whether we attempt to authenticate the server while performing
     * SSL handshake.
     * 
     * @return <code>true</code> if attempt to authenticate server.
     */
    public boolean authPeer() {
        return bAuthPeer;
    }

    public String[] setEnabledCipherSuites(String[] cipherSuites) {
	    if (cipherSuites == null || cipherSuites.length == 0) {
	        enabledCipherSuites = (String[])supportedCipherSuites.toArray(
			   new String[supportedCipherSuites.size()]);
		    return enabledCipherSuites;
	    }

      /* check contains */
      int len = cipherSuites.length;
      List enabled = new ArrayList(len);
      for (int i=0; i<len; i++) {
	      if (supportedCipherSuites.contains(cipherSuites[i])) {
	          enabled.add(cipherSuites[i]);
	     }
    }

        if (enabled.isEmpty()) {
	         enabledCipherSuites = (String[])supportedCipherSuites.toArray(
			   new String[supportedCipherSuites.size()]);
    	} else {
	         enabledCipherSuites = (String[])enabled.toArray(new String[enabled.size()]);
    	}

    	return enabledCipherSuites;
    }

    public String[] getEnabledCipherSuites() {
	     return enabledCipherSuites;
    }

    /**
    * set the protocol version to be used
    * @param protocolVersion suported versions:
    *               anything containing SSLv2 to SSLv3, anything containing TLSv1 to TLSv1,
    *               others unchanged
    * @return the version set
    */
    public String setEnabledProtocolVersion(String protocolVersion) {
        if (protocolVersion.indexOf("SSLv2") != -1) {
	       enabledProtocolVersion = "SSLv3";
        }
	    else if (protocolVersion.indexOf("TLSv1") != -1) {
	       enabledProtocolVersion = "TLSv1";
	    }
	    else {
	       enabledProtocolVersion = protocolVersion;
	    }

	    return enabledProtocolVersion;
    }

    /**
     * get enabled protocol version
     * @return rotocol version enabled
     */
    public String getEnabledProtocolVersion() {
        return enabledProtocolVersion;
    }

    /**
     * Add <code>KeyMaterial</code> of local.
     *
     * @param keyMaterial KeyMaterial
     */
    public void addKeyMaterial(KeyMaterial keyMaterial) {
	    theKeyMaterial = keyMaterial;
    }

    /**
     * Add <code>TrustMaterial</code> of CA.
     * A <code>null</code> argument keeps the current one.
     *
     * @param trustMaterial store certificate of CA.
     */
    public void addTrustMaterial(TrustMaterial trustMaterial) {
	    if (trustMaterial != null)
	        theTrustMaterial = trustMaterial;
    }

    /**
     * Create SSLSocketFactory.
     * 
     * @return <code>SocketFactory</code> if keystore and tstore can be loaded
     * @exception NoSuchProtocolVersionException if protocol version is non existent
     * @exception TrustStoreException fail to create <code>SSLContext</code>
     * @exception KeyStoreException fail to create <code>SSLContext</code>
     * @exception UnrecoverableKeyException fail to create <code>SSLContext</code>
     * @exception KeyManagementException fail to create <code>SSLContext</code>
     * @exception NoTrustCertException fail to create <code>SSLContext</code> or incorrect certs while authenticating peer required
     */
    public SocketFactory createSocketFactory() 
	    throws NoSuchProtocolVersionException,
	           KeyStoreException,
	           UnrecoverableKeyException,
	           KeyManagementException,
	           TrustStoreException,
		   	   NoTrustCertException {		
		SSLContext sslContext = createSSLContext();

		SocketFactory factory = getSocketFactory(sslContext);
		
		return factory;
    }

    /**
     * create SSLContext.
     *
     * @return SSLContext if keystore and truststore can be loaded
     * @exception NoSuchProtocolVersionException if protocol version is non existent
     * @exception TrustStoreException fail to create <code>SSLContext</code>
     * @exception KeyStoreException fail to create <code>SSLContext</code>
     * @exception UnrecoverableKeyException fail to create <code>SSLContext</code>
     * @exception KeyManagementException fail to create <code>SSLContext</code>
     */
    public SSLContext createSSLContext() throws
				NoSuchProtocolVersionException,
				TrustStoreException,
				KeyStoreException,
				UnrecoverableKeyException,
				KeyManagementException {
	    SSLContext sslContext = null;
	    try {
	        sslContext = SSLContext.getInstance(getEnabledProtocolVersion());
	    } catch (NoSuchAlgorithmException nsaex){
	        throw new NoSuchProtocolVersionException(getEnabledProtocolVersion(), nsaex);
	    }

	    // check whether certs are quailified
      theTrustMaterial.setAuthPeer(bAuthPeer); 
	    TrustManager[] tms = null;
    	try {
    	    tms = theTrustMaterial.getTrustManagers();
    	} catch (Exception ex) {
    	    throw new TrustStoreException("Incorrect certificates while authorizing peer required.", ex);
    	}

	    KeyManager[] kms = null;
	    if (theKeyMaterial == null) {
                kms = null;
	    }
	    else {
		try {
		    kms = theKeyMaterial.getKeyManagers();
		} catch (NoSuchAlgorithmException nsaex) {
        		KeyStoreException ex = new KeyStoreException("KeyManager can not parse the KeyStore: " + nsaex.toString());
        		ex.initCause(nsaex);
        		throw ex;
		}
	    }

	    sslContext.init(kms, tms, null);
	    return sslContext;
    }

 
    private SocketFactory getSocketFactory(SSLContext context) {
	    SSLSocketFactory factory = context.getSocketFactory();

	    SSLSocketFactoryCustomized factoryCustomized = new SSLSocketFactoryCustomized(factory);
	    factoryCustomized.setEnabledCipherSuite(getEnabledCipherSuites());
	    factoryCustomized.setEnabledProtocols(new String[]{getEnabledProtocolVersion()});		
   
	    return factoryCustomized;
    }
}
