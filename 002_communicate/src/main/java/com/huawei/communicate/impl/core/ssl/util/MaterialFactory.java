package com.huawei.communicate.impl.core.ssl.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaterialFactory {
    private static Logger logger =
            LoggerFactory.getLogger(MaterialFactory.class);

    private final String lineSeparator =
            System.getProperty("line.separator");

    // ---------------------------FOR
    // CRL-----------------------------------------------

    private static final String x509CRLBegin =
            "-----BEGIN X509 CRL-----";
    private static final String x509CRLEnd =
            "-----END X509 CRL-----";

    // ---------------------------FOR
    // CERTIFICATE---------------------------------

    private static final String x509CertBegin =
            "-----BEGIN CERTIFICATE-----";
    private static final String x509CertEnd =
            "-----END CERTIFICATE-----";

    // ---------------------------FOR CRL-----------------------------------------------

    /**
     * <p>
     * load CRL from specified file
     * </p>
     * 
     * @param crlFile
     *            , CRL file
     * @return array of CRL
     * @throws FileNotFoundException
     * @throws CertificateException
     * @throws CRLException
     */
    public CRL[] loadCRLs(String crlFile)
            throws FileNotFoundException, CertificateException, CRLException {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(crlFile);
            return loadCRLs(fin);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignored) {
                    logger.error("loadCRLs IOException.crlFile:{}", crlFile);
                }
            }
        }
    }

    /**
     * <p>
     * load CRl from stream
     * </p>
     * 
     * @param stream
     *            , CRL stream
     * @return array of CRL
     * @throws CertificateException
     * @throws CRLException
     */
    public CRL[] loadCRLs(InputStream stream)
            throws CertificateException, CRLException {
        CertificateFactory cf =
                CertificateFactory.getInstance("X.509");

        Collection<? extends CRL> c =
                cf.generateCRLs(stream);
        CRL[] crls = new CRL[c.size()];
        crls = c.toArray(crls);
        return crls;
    }

    /**
     * <p>
     * store CRL to the OutputStream
     * </p>
     * 
     * @param crls
     *            , the CRL list
     * @param outStream
     *            , the OutputStream
     * @return succeed status
     * 
     * @throws CRLException
     * @throws IOException
     */
    public boolean storeCRLs(CRL[] crls, OutputStream outStream)
            throws CRLException, IOException {
        if (crls == null) {
            return false;
        }
        int len = crls.length;
        byte[] pem;
        for (int i = 0; i < len; ++i) {
            pem = getPEMCRL(crls[i]);
            outStream.write(pem);
        }
        outStream.flush();
        return true;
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
    public boolean storeCRLs(CRL[] crls, String destination)
            throws CRLException, IOException {
        if (crls == null) {
            return false;
        }

        boolean succeed = false;
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(destination);
            succeed = storeCRLs(crls, outStream);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ioex) {
                    logger.error("storeCRLs IOException. destination:{}", destination);
                }
            }
        }

        return succeed;
    }

    private byte[] getPEMCRL(CRL crl) throws CRLException {
        if (!(crl instanceof X509CRL)) {
            throw new CRLException(
                    "Unsupported CRL type: " + crl.getType());
        }
        X509CRL x509crl = (X509CRL) crl;
        // pem format
        byte[] encode = x509crl.getEncoded();
        String base64 = Util.encodeToBase64(encode);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(x509CRLBegin).append(lineSeparator);
        strBuilder.append(base64).append(lineSeparator);
        strBuilder.append(x509CRLEnd).append(lineSeparator);
        String strCrl = strBuilder.toString();
        return strCrl.getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------FOR KEYSTORE-----------------------------------------------

    /**
     * KeyStore loading
     * 
     * @param keystoreFile
     *            , keystore file
     * @param storePass
     *            , keystore password
     * @param keystoreType
     *            , keystore type
     * @return KeyStore keystore
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public KeyStore loadKeyStore(String keystoreFile, char[] storePass,
            String keystoreType)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(keystoreFile);
            return loadKeyStore(fin, storePass, keystoreType);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignored) {
                    logger.error("loadKeyStore IOException. keystoreFile:{}", keystoreFile);
                }
            }
        }
    }

    /**
     * KeyStore loading
     * 
     * @param keystoreStream
     *            , keystore stream
     * @param storePass
     *            , keystore password
     * @param keystoreType
     *            , keystore type
     * @return KeyStore keystore
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public KeyStore loadKeyStore(InputStream keystoreStream, char[] storePass,
            String keystoreType)
            throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        KeyStore ks = KeyStore.getInstance(keystoreType);
        ks.load(keystoreStream, storePass);
        return ks;
    }

    private KeyStore buildEmptyKeyStore(String type)
            throws KeyStoreException {
        KeyStore ks = KeyStore.getInstance(type);
        try {
            ks.load(null, null);
        } catch (GeneralSecurityException e) {
            logger.error("", e);
        } catch (IOException ex) {
            logger.error("buildEmptyKeyStore IOException. type:{}", type);
        }
        return ks;
    }

    /**
     * load keystore with the Certificate
     * 
     * @param trustCerts
     *            , trust Certificates
     * @param type
     *            , key store type
     * @return KeyStore
     * @throws KeyStoreException
     */
    public KeyStore loadKeyStore(List<?> trustCerts, String type)
            throws KeyStoreException {
        // build empty keystore
        KeyStore ks = buildEmptyKeyStore(type);

        int serial_id = 0;
        String alias = "TrustCertAlias_";
        Certificate cert = null;

        Iterator<?> it = trustCerts.iterator();

        while (it.hasNext()) {
            ++serial_id;
            cert = (Certificate) it.next();
            ks.setCertificateEntry(alias + serial_id, cert);
        }
        return ks;
    }

    // ---------------------------FOR
    // CERTIFICATE---------------------------------

    /**
     * <p>
     * load certificates from specified file
     * </p>
     * 
     * @param trustCerFile
     *            , Certificates file
     * @return Array of Certificates
     * @throws CertificateException
     * @throws FileNotFoundException
     */
    public Certificate[] loadCerts(String trustCerFile)
            throws CertificateException, FileNotFoundException {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(trustCerFile);
            return loadCerts(fin);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignored) {
                    logger.error("loadCerts IOException. trustCerFile:{}", trustCerFile);
                }
            }
        }
    }

    /**
     * <p>
     * load certificates from stream
     * </p>
     * 
     * @param stream
     *            , Certificates stream
     * @return Array of Certificates
     * @throws CertificateException
     */
    public Certificate[] loadCerts(InputStream stream)
            throws CertificateException {
        CertificateFactory cf =
                CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> cers =
                cf.generateCertificates(stream);
        Certificate[] certs = new Certificate[cers.size()];
        certs = cers.toArray(certs);
        return certs;
    }

    /**
     * <p>
     * store Certificates to the OutputStream
     * </p>
     * 
     * @param certs
     *            , the certificates
     * @param outStream
     *            , the OutputStream
     * @return succeed status
     * 
     * @throws CertificateEncodingException
     * @throws IOException
     */
    public boolean storeCerts(Certificate[] certs, OutputStream outStream)
            throws CertificateEncodingException, IOException {
        if (certs == null) {
            return false;
        }
        int len = certs.length;
        byte[] pem;
        for (int i = 0; i < len; ++i) {
            pem = getPEMCert(certs[i]);
            outStream.write(pem);
        }
        outStream.flush();
        return true;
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
    public boolean storeCerts(Certificate[] certs, String destination)
            throws CertificateEncodingException, IOException {
        if (certs == null) {
            return false;
        }

        boolean succeed = false;
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(destination);
            succeed = storeCerts(certs, outStream);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ioex) {
                    logger.error("storeCerts IOException. destination:{}", destination);
                }
            }
        }

        return succeed;
    }

    private byte[] getPEMCert(Certificate certificate)
            throws CertificateEncodingException {
        // pem format
        byte[] encode = certificate.getEncoded();
        String base64 = Util.encodeToBase64(encode);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(x509CertBegin).append(lineSeparator);
        strBuilder.append(base64).append(lineSeparator);
        strBuilder.append(x509CertEnd).append(lineSeparator);
        String strCert = strBuilder.toString();
        return strCert.getBytes(StandardCharsets.UTF_8);
    }

}
