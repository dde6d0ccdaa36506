package com.huawei.communicate.impl.core.ssl.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Util {
    private static MaterialFactory materialFactory = new MaterialFactory();

    private static Base64.Encoder encoder =
            Base64.getEncoder();

    private static Logger logger = LoggerFactory.getLogger(Util.class);

    private Util() {
    }

    /**
     * <p>
     * whether the certificate has been contained
     * </p>
     * 
     * @param exists
     *            , the already existed certificates
     * @param toBeAdded
     *            , the certificate to be added
     * @return boolean for whether exists
     */
    public static boolean hasContained(Certificate[] exists,
            Certificate toBeAdded) {
        int len = exists.length;
        for (int i = 0; i < len; ++i) {
            if (exists[i].equals(toBeAdded)) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>
     * whether the crl has been contained
     * </p>
     * 
     * @param exists
     *            , the already existed CRLs
     * @param toBeAdded
     *            , the CRL to be added
     * @return boolean for whether exists
     */
    public static boolean hasContained(CRL[] exists, CRL toBeAdded) {
        int len = exists.length;
        for (int i = 0; i < len; ++i) {
            if (exists[i].equals(toBeAdded)) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>
     * load certificates from specified file
     * </p>
     * 
     * @param certFile
     *            , Certificates file
     * @return Array of X509Certificates
     * @throws CertificateException
     * @throws FileNotFoundException
     */
    public static X509Certificate[] loadCerts(String certFile)
            throws CertificateException, FileNotFoundException {
        Certificate[] certs = materialFactory.loadCerts(certFile);
        int len = certs.length;
        List<Certificate> x509_certs = new ArrayList<>(len);
        for (int i = 0; i < len; ++i) {
            if (certs[i] instanceof X509Certificate) {
                x509_certs.add(certs[i]);
            }
        }
        return x509_certs.toArray(new X509Certificate[x509_certs.size()]);
    }

    /**
     * <p>
     * load CRL from specified file
     * </p>
     * 
     * @param crlFile
     *            , CRL file
     * @return array of X509CRL
     * @throws FileNotFoundException
     * @throws CertificateException
     * @throws CRLException
     */
    public static X509CRL[] loadCRLs(String crlFile)
            throws FileNotFoundException, CertificateException, CRLException {
        CRL[] crls = materialFactory.loadCRLs(crlFile);
        int len = crls.length;
        List<CRL> x509_crls = new ArrayList<>(len);
        for (int i = 0; i < len; ++i) {
            if (crls[i] instanceof X509CRL) {
                x509_crls.add(crls[i]);
            }
        }
        return x509_crls.toArray(new X509CRL[x509_crls.size()]);
    }

    /**
     * <p>
     * store Certificates to the specified file
     * </p>
     * 
     * @param certs
     *            , the Certificate list
     * @param destination
     *            , the Certificate file absolute directory
     * @return boolean ,whether store is succeed
     * @throws CertificateEncodingException
     * @throws IOException
     */
    public static boolean storeCerts(Certificate[] certs, String destination)
            throws CertificateEncodingException, IOException {
        boolean ret = materialFactory.storeCerts(certs, destination);
        return ret;
    }

    /**
     * <p>
     * store CRL to the specified file
     * </p>
     * 
     * @param crls
     *            , the CRL list
     * @param destination
     *            , the crl file absolute directory
     * @return boolean ,whether store is succeed
     * @throws CRLException
     * @throws IOException
     */
    public static boolean storeCRLs(CRL[] crls, String destination)
            throws CRLException, IOException {
        boolean ret = materialFactory.storeCRLs(crls, destination);
        return ret;
    }

    /**
     * Verify whether the keyStore file conforms to the specification,
     * including whether the password is correct and whether the file format
     * is correct
     * 
     * @param keystoreFile
     *            , keystore file
     * @param storePassword
     *            , keystore password
     * @param keystoreType
     *            , keystore type
     * @return boolean,if true,the keyStore is correct
     * @throws KeyStoreException,
     *             NoSuchAlgorithmException,CertificateException,IOException
     */
    public static boolean verifyKeyStore(String keystoreFile,
            char[] storePassword, String keystoreType)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        materialFactory.loadKeyStore(keystoreFile, storePassword, keystoreType);
        return true;
    }

    /**
     * Verify the Private Key after loading the keystore.
     * 
     * @param keystoreFile
     *            keystore file path
     * @param storePassword
     *            , keystore password
     * @param keyPassword
     *            , key password
     * @param keystoreType
     *            , key store type
     * @return boolean ,if true,the private is correct
     * @throws KeyStoreException,
     *             NoSuchAlgorithmException,CertificateException,IOException,UnrecoverableKeyException
     */
    public static boolean verifyPrivateKey(String keystoreFile,
            char[] storePassword, char[] keyPassword, String keystoreType)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException, UnrecoverableKeyException {
        KeyStore ks = materialFactory.loadKeyStore(keystoreFile, storePassword,
                keystoreType);
        // whether there is a private key
        Enumeration<String> e = ks.aliases();
        String alias = null;
        while (e.hasMoreElements()) {
            alias = e.nextElement();
            if (ks.isKeyEntry(alias)) {
                ks.getKey(alias, keyPassword);
                return true;
            }
        }
        return false;
    }

    static String encodeToBase64(byte[] encode) {
        return encoder.encodeToString(encode);
    }

}
