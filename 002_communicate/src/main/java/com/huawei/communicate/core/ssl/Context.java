/*
 * Builds a JSSE SSLContext or SocketFactory by gathering key material from a keystore, trust
 * material (trusted certificates plus an optional CRL), a peer-authentication flag, a protocol
 * version, cipher suites and a DH length into the SSL object each instance owns and delegates to.
 * The static createSSLContext takes these as raw parameters and assembles a fresh instance, while
 * init reads the same values from a Configurator and its Option before createSocketFactory is
 * called. Checked exceptions are rethrown as SSLIntializtionException with a numeric code per
 * failure kind, but a missing keystore, trust certificate or CRL file is only logged and skipped.
 * Setters and init must run before either create method, since those read the state stored in
 * theSSL.
 */
package com.huawei.communicate.core.ssl;

import com.huawei.communicate.core.ssl.util.CipherMapping;
import com.huawei.communicate.impl.core.ssl.KeyMaterial;
import com.huawei.communicate.impl.core.ssl.NoTrustCertException;
import com.huawei.communicate.impl.core.ssl.Option;
import com.huawei.communicate.impl.core.ssl.TrustMaterial;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is ssl context class which is used to create ssl context.<br/>
 *
 */
public class Context {
    private static Logger logger = LoggerFactory.getLogger(Context.class);
    /**
     * Only stored and returned by the accessors at the end; init works from its parameter and
     * neither reads nor sets this field.
     */
    private Configurator configurator = null;

    /**
     * Holds all configured state, and every method here except the configurator accessors
     * delegates to it.
     */
    private SSL theSSL;

    public Context() {
        // Each Context gets its own SSL, so settings made on one instance never affect another.
        theSSL = new SSL();
    }

    /**
     * Create a SSLContext
     *
     * @param idCert
     * @param storeType
     * @param pfxPwd
     * @param keyPwd
     * @param trustCert
     * @param crl
     * @param protVersion optional
     * @param cipherSuites
     * @param authPeer
     * @return SSLContext
     * @throws SSLIntializtionException
     */
    public static SSLContext createSSLContext(final String idCert, final String storeType,
                                              final char[] pfxPwd, final char[] keyPwd, final String trustCert,
                                              final String crl, final String protVersion,
                                              final String[] cipherSuites, final boolean authPeer)
            throws SSLIntializtionException {
        // Stays null when the keystore file is missing, and that null is still passed to
        // addKeyMaterial below.
        KeyMaterial km = null;
        try {
            km = new KeyMaterial(idCert, pfxPwd, keyPwd, storeType);
        } catch (FileNotFoundException e) {
            // A missing keystore is not fatal: the method continues without key material.
            logger.info("key store file not found");
        } catch (KeyStoreException e) {
            throw new SSLIntializtionException(e.getMessage(), 1, e);
        } catch (NoSuchAlgorithmException e) {
            throw new SSLIntializtionException(e.getMessage(), 1, e);
        } catch (CertificateException e) {
            throw new SSLIntializtionException(e.getMessage(), 1, e);
        } catch (IOException e) {
            throw new SSLIntializtionException(e.getMessage(), 2, e);
        }
        TrustMaterial tm = new TrustMaterial();
        try {
            // The trust certificate name is passed without a null or empty check, unlike init; how
            // such a value is handled depends on TrustMaterial.
            tm.addTrustCert(trustCert);
        } catch (CertificateException e) {
            throw new SSLIntializtionException(e.getMessage(), 4, e);
        } catch (FileNotFoundException e) {
            logger.info("trust Cert file not found");
        }

        try {
            // The CRL goes into the same TrustMaterial as the trusted certificate; certificate
            // errors map to code 7 and CRL errors to code 8.
            tm.addCRL(crl);
        } catch (FileNotFoundException e) {
            logger.info("crl file not found");
        } catch (CertificateException e) {
            throw new SSLIntializtionException(e.getMessage(), 7, e);
        } catch (CRLException e) {
            throw new SSLIntializtionException(e.getMessage(), 8, e);
        }

        Context context = new Context();
        context.addKeyMaterial(km);
        context.addTrustMaterial(tm);
        context.setAuthPeer(authPeer);
        final String defaultProtocolVersion = "TLSv1.2";
        // The default applies when protVersion is null, empty or whitespace only, so "  " yields
        // "TLSv1.2", while "TLSv1.3" is kept as given.
        String protocolVersion = defaultProtocolVersion;
        if (StringUtils.isNotBlank(protVersion)) {
            protocolVersion = protVersion;
        }
        context.setEnabledProtocolVersion(protocolVersion);
        // The suites are passed as given; the configured list the call returns is discarded.
        context.setEnabledCipherSuites(cipherSuites);

        SSLContext sslcontext = null;
        try {
            // Failures map to codes: key management or keystore 9, unrecoverable key 10, trust
            // store 11, unsupported protocol 12.
            sslcontext = context.createSSLContext();
        } catch (KeyManagementException e) {
            throw new SSLIntializtionException(e.getMessage(), 9, e);
        } catch (KeyStoreException e) {
            throw new SSLIntializtionException(e.getMessage(), 9, e);
        } catch (UnrecoverableKeyException e) {
            throw new SSLIntializtionException(e.getMessage(), 10, e);
        } catch (NoSuchProtocolVersionException e) {
            throw new SSLIntializtionException(e.getMessage(), 12, e);
        } catch (TrustStoreException e) {
            throw new SSLIntializtionException(e.getMessage(), 11, e);
        }

        return sslcontext;
    }


    /**
     * Create the SSLContext.
     *
     * @return created SSLcontext
     * @throws NoSuchProtocolVersionException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     * @throws TrustStoreException
     */
    public SSLContext createSSLContext() throws NoSuchProtocolVersionException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException, TrustStoreException {
        // Builds from whatever key, trust, protocol, cipher and peer-authentication state was set
        // on theSSL before this call.
        return theSSL.createSSLContext();
    }

    /**
     * To set whether authentication of the remote peer is required to connect or not.
     *
     * @param authPeer
     */
    public void setAuthPeer(boolean authPeer) {
        theSSL.setAuthPeer(authPeer);
    }

    /**
     * @return true authentication of the remote peer is required.
     */
    public boolean authPeer() {
        return theSSL.authPeer();
    }

    /**
     * Set the require Cipher Suites for this connection.
     *
     * @param cipherSuites
     * @return the actual configured CipherSuites
     */
    public String[] setEnabledCipherSuites(String[] cipherSuites) {
        return theSSL.setEnabledCipherSuites(cipherSuites);
    }

    /**
     * Get already configured CipherSuites.
     *
     * @return the configured CipherSuites
     */
    public String[] getEnabledCipherSuites() {
        return theSSL.getEnabledCipherSuites();
    }

    /**
     * Set the specified Protocol version for this connection.
     * It supports only a single version, means SSLv3, TLSv1 etc.
     *
     * @param ver
     * @return the actual configured Protocol version string.
     */
    public String setEnabledProtocolVersion(String ver) {
        return theSSL.setEnabledProtocolVersion(ver);
    }

    /**
     * @return already Configured Protocol version.
     */
    public String getEnabledProtocolVersion() {
        return theSSL.getEnabledProtocolVersion();
    }

    /**
     * @param keyMaterial Middleware addKeyMaterial method
     */
    public void addKeyMaterial(KeyMaterial keyMaterial) {
        theSSL.addKeyMaterial(keyMaterial);
    }

    /**
     * @param trustMaterial Middleware TrustMaterial method
     */
    public void addTrustMaterial(TrustMaterial trustMaterial) {
        theSSL.addTrustMaterial(trustMaterial);
    }

    /**
     * get EnabledDHLen.
     *
     * @return EnabledDHLen
     */
    public String getEnabledDHLen() {
        return theSSL.getEnabledDHLen();
    }

    /**
     *  set DH.
     * @param enableDHLen secure DH
     */
    public void setEnabledDHLen(String enableDHLen) {
        theSSL.setEnabledDHLen(enableDHLen);
    }

    /***
     * Init the context from the configurator
     *
     * @param config
     * @throws SSLIntializtionException
     */
    public void init(Configurator config) throws SSLIntializtionException {
        // All configuration values are read once up front; the password arrays are passed on
        // unchanged.
        String keystore_file = config.getKeyStore();
        String keystore_type = config.getKeyStroeType();
        char[] store_pwd = config.getStorePassword();
        char[] key_pwd = config.getKeyPassword();
        String trust_cert_file = config.getTrustCert();
        String crl_file = config.getCRL();

        KeyMaterial km = null;
        TrustMaterial tm = null;

        // Only null or "" count as absent here; a whitespace-only name is still used as a file
        // name. When absent, km stays null.
        if (keystore_file != null && !"".equals(keystore_file)) {
            try {
                km = new KeyMaterial(keystore_file, store_pwd, key_pwd, keystore_type);

            } catch (KeyStoreException e) {
                throw new SSLIntializtionException(e.getMessage(), 1, e);

            } catch (NoSuchAlgorithmException e) {
                throw new SSLIntializtionException(e.getMessage(), 1, e);

            } catch (CertificateException e) {
                throw new SSLIntializtionException(e.getMessage(), 1, e);

            } catch (FileNotFoundException e) {
                // As in the static path, a missing keystore file is logged and km remains null.
                logger.info("key story file not found");
            } catch (IOException e) {
                throw new SSLIntializtionException(e.getMessage(), 2, e);
            }
        }

        // tm is created only when a trust certificate is configured, so without one it stays null.
        if (trust_cert_file != null && !"".equals(trust_cert_file)) {
            tm = new TrustMaterial();
            try {
                tm.addTrustCert(trust_cert_file);
            } catch (CertificateException e) {
                throw new SSLIntializtionException(e.getMessage(), 4, e);

            } catch (FileNotFoundException e) {
                logger.info("trust cert file not found");
            }

            // A CRL is loaded only when a trust certificate file was also configured, because it
            // is added to tm, which exists only then.
            if (crl_file != null && !"".equals(crl_file)) {
                try {
                    tm.addCRL(crl_file);
                } catch (FileNotFoundException e) {
                    logger.info("crl file not found");
                } catch (CertificateException e) {
                    throw new SSLIntializtionException(e.getMessage(), 7, e);
                } catch (CRLException e) {
                    throw new SSLIntializtionException(e.getMessage(), 8, e);
                }
            }
        }

        // Called even when km or tm is null, so an unconfigured file results in null material
        // being handed to theSSL.
        this.addKeyMaterial(km);
        this.addTrustMaterial(tm);

        Option option = config.getOption();
        // Without an Option, peer authentication, protocol version, cipher suites and DH length
        // keep whatever theSSL already holds.
        if (option != null) {
            boolean auth_peer = option.isEnableAuthPeer();
            String version = option.getVersion();
            String encrypt_level = option.getEncryptLevel();
            String dhLen = option.getSecureDHLen();

            theSSL.setAuthPeer(auth_peer);
            // Unlike the static path there is no TLSv1.2 default; the Option's version is used as
            // is, even if null.
            theSSL.setEnabledProtocolVersion(version);
            // The returned instance is discarded, so the call is made only for its effect, and it
            // runs before getCipherList so that effect, keyed by config path and version, is in
            // place when the encrypt level is mapped to a cipher list.
            CipherMapping.getInstance(config.getConfigPath(), version);
            theSSL.setEnabledCipherSuites(CipherMapping.getCipherList(encrypt_level));
            theSSL.setEnabledDHLen(dhLen);
        }
    }

    /**
     * Create SocketFactory based on pre configured parameters in Context.
     *
     * @return SocketFactory
     * @throws SSLIntializtionException
     */
    public SocketFactory createSocketFactory() throws SSLIntializtionException {
        try {
            // Uses the same error codes as createSSLContext, and a missing trusted certificate
            // also maps to code 11.
            return theSSL.createSocketFactory();
        } catch (KeyManagementException e) {
            throw new SSLIntializtionException(e.getMessage(), 9, e);
        } catch (KeyStoreException e) {
            throw new SSLIntializtionException(e.getMessage(), 9, e);
        } catch (UnrecoverableKeyException e) {
            throw new SSLIntializtionException(e.getMessage(), 10, e);
        } catch (NoSuchProtocolVersionException e) {
            throw new SSLIntializtionException(e.getMessage(), 12, e);
        } catch (TrustStoreException e) {
            throw new SSLIntializtionException(e.getMessage(), 11, e);
        } catch (NoTrustCertException e) {
            throw new SSLIntializtionException(e.getMessage(), 11, e);
        }
    }

    public Configurator getConfigurator() {
        // Returns null until setConfigurator is called.
        return configurator;
    }

    public void setConfigurator(Configurator configurator) {
        this.configurator = configurator;
    }
}
