/*
 * Builds TLS socket factories from a protocol choice, a cipher-suite choice and optional key and
 * trust material. The constructor seeds the protocol as TLSv1.2 and the cipher suites from the
 * JVM's default socket factory. The setters then narrow those values. createSocketFactory first
 * builds an SSLContext from the current key and trust material and the protocol name. It then
 * wraps that context's factory so that each socket gets the chosen suites and protocol list.
 * Settings changed after a factory is built affect only factories created later.
 */
package com.huawei.communicate.core.ssl;

import com.huawei.communicate.impl.core.ssl.KeyMaterial;
import com.huawei.communicate.impl.core.ssl.NoTrustCertException;
import com.huawei.communicate.impl.core.ssl.SSLSocketFactoryCustomized;
import com.huawei.communicate.impl.core.ssl.TrustMaterial;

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

public class SSL {
    private KeyMaterial theKeyMaterial;
    private TrustMaterial theTrustMaterial;
    private String enabledProtocolVersion = "TLSv1.2";
    /**
     * Holds the protocol names handed to the socket factory. setEnabledProtocolVersion rebuilds it
     * on every accepted call.
     */
    private List<String> enabledProtocolVersionLst = new ArrayList<String>();
    private boolean bAuthPeer = true;
    private String[] enabledCipherSuites = null;
    /**
     * Static, so every instance shares it. Each constructor overwrites it with the JVM's supported
     * list.
     */
    private static List<String> supportedCipherSuites = null;
    private String enableDHLen = "2048";

    public SSL() {
        // The protocol list starts empty, so running the setter here fills it with "TLSv1.2"
        // before any caller can build a factory.
        setEnabledProtocolVersion(enabledProtocolVersion);
        theTrustMaterial = new TrustMaterial();
        SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
        String[] cs = sf.getSupportedCipherSuites();
        setSupportedCipherSuitesValue(cs);
        // Starts from the JVM's default suites, not the full supported list. Only the setter's
        // fallback widens the choice to every supported suite.
        enabledCipherSuites = sf.getDefaultCipherSuites();
    }

    private static void setSupportedCipherSuitesValue(String[] cs) {
        supportedCipherSuites = Arrays.asList(cs);
    }

    /**
     * To set whether authentication of the remote peer is required to connect or not.
     *
     * @param authPeer
     */
    public void setAuthPeer(boolean authPeer) {
        bAuthPeer = authPeer;
    }

    /**
     * @return true authentication of the remote peer is required.
     */
    public boolean authPeer() {
        return bAuthPeer;
    }

    /**
     * Set the require Cipher Suites for this connection.
     *
     * @param cipherSuites
     * @return the actual configured CipherSuites
     */
    public String[] setEnabledCipherSuites(String[] cipherSuites) {
        // A null or empty request enables every supported suite. A clone is returned so callers
        // cannot change the stored array.
        if (cipherSuites == null || cipherSuites.length == 0) {
            enabledCipherSuites = (String[]) supportedCipherSuites.toArray(new String[supportedCipherSuites.size()]);

            return (String[]) enabledCipherSuites.clone();
        }

        int len = cipherSuites.length;
        List<String> enabled = new ArrayList<String>(len);

        for (int i = 0; i < len; i++) {
            // Names the JVM does not support are dropped silently. For example, {"FOO",
            // "TLS_AES_128_GCM_SHA256"} keeps only the second name when the JVM supports it.
            if (supportedCipherSuites.contains(cipherSuites[i])) {
                enabled.add(cipherSuites[i]);
            }
        }

        // When no requested name is supported, the method falls back to all supported suites
        // rather than enabling none.
        if (enabled.isEmpty()) {
            enabledCipherSuites = (String[]) supportedCipherSuites.toArray(new String[supportedCipherSuites.size()]);

        } else {
            enabledCipherSuites = (String[]) enabled.toArray(new String[enabled.size()]);
        }

        return (String[]) enabledCipherSuites.clone();
    }

    /**
     * Get already configured CipherSuites.
     *
     * @return the configured CipherSuites
     */
    public String[] getEnabledCipherSuites() {
        return (enabledCipherSuites == null) ? null : (String[]) enabledCipherSuites.clone();
    }

    /**
     * Set the specified Protocol version for this connection.
     * It supports only a single version, means SSLv3, TLSv1 etc.
     *
     * @param protocolVersion
     * @return the actual configured Protocol version string.
     */
    public String setEnabledProtocolVersion(String protocolVersion) {
        // Null or blank input returns "" and leaves both the stored version and the list
        // unchanged.
        if (protocolVersion == null || protocolVersion.trim().isEmpty()) {
            return "";
        }

        // For a ';'-separated value only the last entry counts. "TLSv1;TLSv1.2" gives "TLSv1.2",
        // and "TLSv1;TLSvx" gives "TLSv1.2". A lone ";" splits into an empty array, so the old
        // version stays and the list is rebuilt from it.
        if (protocolVersion.indexOf(";") != -1) {
            String[] strSplit = protocolVersion.split(";");

            if (strSplit != null && strSplit.length > 0) {
                String strVersion = strSplit[strSplit.length - 1];
                enabledProtocolVersion = strVersion.equals("TLSvx") ? "TLSv1.2" : strVersion;
            }

        } else if (protocolVersion.equals("SSLv2")) {
            enabledProtocolVersion = "SSLv3";

        } else if (protocolVersion.equals("TLSvx")) {
            enabledProtocolVersion = "TLSv1.2";

        } else if (protocolVersion.equals("SSLv23")) {
            enabledProtocolVersion = "TLSv1.2";
        } else {
            enabledProtocolVersion = protocolVersion;
        }

        enabledProtocolVersionLst.clear();

        // Only a ';'-separated value can get here with "SSLv23". For example, "x;SSLv23" stores
        // "SSLv23" and enables four protocols, from TLSv1.2 down to SSLv3. A plain "SSLv23" is
        // mapped to TLSv1.2 above.
        if (enabledProtocolVersion.equals("SSLv23")) {
            enabledProtocolVersionLst.add("TLSv1.2");
            enabledProtocolVersionLst.add("TLSv1.1");
            enabledProtocolVersionLst.add("TLSv1");
            enabledProtocolVersionLst.add("SSLv3");

        } else {
            enabledProtocolVersionLst.add(enabledProtocolVersion);
        }

        return enabledProtocolVersion;
    }

    /**
     * @param keyMaterial
     */
    public void addKeyMaterial(KeyMaterial keyMaterial) {
        this.theKeyMaterial = keyMaterial;
    }

    /**
     * @param trustMaterial
     */
    public void addTrustMaterial(TrustMaterial trustMaterial) {
        // A null argument keeps the current trust material, so the context never gets null trust
        // material from this setter. Key material, by contrast, may be set back to null.
        if (trustMaterial != null) {
            this.theTrustMaterial = trustMaterial;
        }
    }

    /**
     * Create socket factory .
     *
     * @return socket factory which was created
     * @throws NoSuchProtocolVersionException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException
     * @throws TrustStoreException
     * @throws NoTrustCertException
     */
    public SocketFactory createSocketFactory() throws NoSuchProtocolVersionException, KeyStoreException,
            UnrecoverableKeyException, KeyManagementException, TrustStoreException, NoTrustCertException {
        SSLContext sslContext = createSSLContext();
        SocketFactory factory = getSocketFactory(sslContext);

        return factory;
    }

    /**
     * Create SSL context from the configured key and trust material.
     *
     * @return ssl context
     * @throws NoSuchProtocolVersionException
     * @throws TrustStoreException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException
     */
    public SSLContext createSSLContext() throws NoSuchProtocolVersionException, TrustStoreException,
            KeyStoreException, UnrecoverableKeyException, KeyManagementException {
        SSLContext sslContext = null;

        try {
            // The stored version string is used as the SSLContext protocol name. A name the
            // platform does not know is rethrown as NoSuchProtocolVersionException.
            sslContext = SSLContext.getInstance(getEnabledProtocolVersion());
        } catch (NoSuchAlgorithmException nsaex) {
            throw new NoSuchProtocolVersionException(getEnabledProtocolVersion(), nsaex);
        }

        // The peer-authentication flag is pushed into the trust material before asking it for
        // trust managers. A later setAuthPeer call therefore affects only contexts created after
        // it.
        theTrustMaterial.setAuthPeer(bAuthPeer);
        TrustManager[] tms;

        try {
            tms = theTrustMaterial.getTrustManagers();
        } catch (Exception ex) {
            // Any failure from the trust material, whatever its type, surfaces as
            // TrustStoreException with the original as its cause.
            throw new TrustStoreException("Incorrect certificates while authorizing peer required.", ex);
        }

        KeyManager[] kms;

        if (theKeyMaterial == null) {
            // With no key material, null key managers are passed to init. SSLContext then looks up
            // the provider's default key manager factory.
            kms = null;
        } else {
            try {
                kms = theKeyMaterial.getKeyManagers();
            } catch (NoSuchAlgorithmException nsaex) {
                KeyStoreException ex = new KeyStoreException("KeyManager can not parse the KeyStore: "
                        + nsaex.toString());
                ex.initCause(nsaex);
                throw ex;
            }
        }

        // A null SecureRandom makes SSLContext use its default source of randomness.
        sslContext.init(kms, tms, null);

        return sslContext;
    }

    private SocketFactory getSocketFactory(SSLContext context) {
        SSLSocketFactory factory = context.getSocketFactory();
        SSLSocketFactoryCustomized factoryCustomized = new SSLSocketFactoryCustomized(factory);
        factoryCustomized.setEnabledCipherSuite(getEnabledCipherSuites());
        // The list is copied into an array at build time, so later protocol changes do not reach
        // this factory.
        factoryCustomized.setEnabledProtocols(getEnabledProtocolVersionLst().toArray(new String[0]));
        return factoryCustomized;
    }

    public String getEnabledDHLen() {
        return enableDHLen;
    }

    public void setEnabledDHLen(String enableDHLen) {
        this.enableDHLen = enableDHLen;
    }

    public String getEnabledProtocolVersion() {
        return enabledProtocolVersion;
    }

    public List<String> getEnabledProtocolVersionLst() {
        // Returns the live list that setEnabledProtocolVersion clears and refills, not a copy.
        return enabledProtocolVersionLst;
    }
}
