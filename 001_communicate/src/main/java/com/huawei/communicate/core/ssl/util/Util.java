package com.huawei.communicate.core.ssl.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public final class Util
{
    /**
     * 加解密处理类
     */
    private static Crypto theCrypto = new DESCrypto();
    /**
     * 数字证书和证书撤销列表加解密处理类
     */
    private static MaterialFactory materialFactory = new MaterialFactory();
    /**
     * bASE64Encoder
     */
    private static BASE64Encoder encoder = new BASE64Encoder();
    /**
     * bASE64Decoder
     */
    private static BASE64Decoder decoder = new BASE64Decoder();

    private static final String DEFAULT_CHARSET = "UTF-8";
    
    /**
     * 日志句柄
     */
    private static Logger logger = LoggerFactory.getLogger(Util.class);
    /**
     * 构造器
     */
    private Util(){
        // 防止对该类的错误实例化
    }

    /**
     * 使用默认的字符集(DEFAULT_CHARSET)对使用加密机加密过的数据解密。
     * 
     * @param src 已加密的口令
     * @return 恢复的口令
     * @throws IOException
     */
    public static String decrypt(String src) throws IOException
    {
        return decrypt(src,DEFAULT_CHARSET);
    }

    /**
     * 使用指定的字符集对使用加密机加密过的数据解密。
     * 
     * @param src 加密的数据
     * @param charsetName 字符集
     * @return 恢复的口令
     */
    public static String decrypt(String src, String charsetName) throws IOException
    {
        if (charsetName == null)
        {
            charsetName = DEFAULT_CHARSET;
        }
        byte[] src_bytes = decodeFromBase64(src);
        byte[] dst_bytes = theCrypto.decrypt(src_bytes);
        return new String(dst_bytes, charsetName);
    }

    /**
     * 使用默认的字符集(DEFAULT_CHARSET)对数据加密。
     * 
     * @param src 待加密的数据
     * @return 已加密的数据
     */
    public static String encrypt(String src)
    {
        String dst = null;
        try
        {
            dst = encrypt(src, DEFAULT_CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            logger.error("",e);
        }
        
        return dst;

    }

    /**
     * 使用指定的字符集对数据加密。
     * 
     * @param src 待加密的口令
     * @param charsetName 字符集
     * @return 加密的数据
     * @throws UnsupportedEncodingException
     */
    public static String encrypt(String src, String charsetName) throws UnsupportedEncodingException
    {
        if (charsetName == null)
        {
            charsetName = DEFAULT_CHARSET;
        }
        byte[] src_bytes = src.getBytes(charsetName);
        byte[] dst_bytes = theCrypto.encrypt(src_bytes);
        String base64 = encodeToBase64(dst_bytes);
        return base64;
    }

    /**
     * All objects are checked for 对象判重<br>
     * 
     * @param exists ArrayList to record the added objects|已经添加的对象列表
     * @param toBeAdded Certificate will be added into the list|待加入的对象
     * @return has contained|是否含有该对象
     */
    public static boolean hasContained(Certificate[] exists,
        Certificate toBeAdded)
    {
        int len = exists.length;

        for (int i = 0; i < len; i++)
        {
            if (exists[i].equals(toBeAdded))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * All objects are checked for 对象判重<br>
     * 
     * @param exists ArrayList to record the added objects|已经添加的对象列表
     * @param toBeAdded Certificate will be added into the list|待加入的对象
     * @return has contained|是否含有该对象
     */
    public static boolean hasContained(CRL[] exists,
        CRL toBeAdded)
    {

        int len = exists.length;

        for (int i = 0; i < len; i++)
        {
            if (exists[i].equals(toBeAdded))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Load certificates from a specific file<br>
     * 从指定文件读取证书数组<br>
     * 
     * @param certFile the name of specific file|指定文件名称
     * @return certificate array|证书数组
     * @throws CertificateException
     * @throws FileNotFoundException
     */
    public static X509Certificate[] loadCerts(String certFile)
        throws CertificateException, FileNotFoundException
    {
        Certificate[] certs = materialFactory.loadCerts(certFile);
        int len = certs.length;
        List<Certificate> x509_certs = new ArrayList<Certificate>(len);
        for (int i=0;i<len;i++)
        {
            if (certs[i] instanceof X509Certificate)
                x509_certs.add(certs[i]);
        }

        return x509_certs.toArray(new X509Certificate[x509_certs.size()]);
    }

    /**
     * Load Cert Revocation List from a specific file<br>
     * 从指定文件读取证书撤销列表<br>
     * 
     * @param crlFile the name of specific file|指定文件名称
     * @return X509CRL array|证书撤销列表数组
     * @throws FileNotFoundException
     * @throws CertificateException
     * @throws CRLException
     */
    public static X509CRL[] loadCRLs(String crlFile)
        throws FileNotFoundException, CertificateException, CRLException
    {
        CRL[] crls = materialFactory.loadCRLs(crlFile);
        int len = crls.length;
        List<CRL> x509_crls = new ArrayList<CRL>(len);
        for (int i=0;i<len;i++)
        {
            if (crls[i] instanceof X509CRL)
                x509_crls.add(crls[i]);
        }

        return x509_crls.toArray(new X509CRL[x509_crls.size()]);
    }

    /**
     * Store certificates into a specific file<br>
     * 将证书保存至指定文件<br>
     * 
     * @param certs the certificate array want to persist|待持久化的证书列表
     * @param destination the specific file|指定文件
     * @return has succeeded or not|是否保存成功
     * @throws CertificateEncodingException
     * @throws IOException
     */
    public static boolean storeCerts(Certificate[] certs, String destination)
        throws CertificateEncodingException, IOException
    {
        boolean ret = materialFactory.storeCerts(certs, destination);
        return ret;
    }

    /**
     * Store Cert Revocation List into a specific file<br>
     * 将证书撤销列表保存至指定文件<br>
     * 
     * @param crls the cert revocation list array want to persist|待持久化的证书撤销列表
     * @param destination the specific file|指定文件
     * @return has succeeded or not|是否保存成功
     * @throws CRLException
     * @throws IOException
     */
    public static boolean storeCRLs(CRL[] crls, String destination)
        throws CRLException, IOException
    {
        boolean ret = materialFactory.storeCRLs(crls, destination);
        return ret;
    }

    /**
     * Verify keystore information<br>
     * 验证密钥容器信息<br>
     * 
     * @param keystoreFile key store namd|密钥容器名称
     * @param storePassword password of key store|密钥容器口令
     * @param keystoreType type of keystore|密钥容器类型
     * @return if succeeded return true|成功返回true
     * @exception KeyStoreException
     * @exception NoSuchAlgorithmException
     * @exception CertificateException
     * @exception IOException
     */
    public static boolean verifyKeyStore(String keystoreFile,
        char[] storePassword, String keystoreType) throws KeyStoreException,
        NoSuchAlgorithmException, CertificateException, IOException
    {

        materialFactory.loadKeyStore(keystoreFile, storePassword, keystoreType);
        return true;
    }

    /**
     * Varify the private key informaton<br>
     * 验证密钥容器中的私钥口令
     * 
     * @param keystoreFile key store namd|密钥容器名称
     * @param storePassword password of key store|密钥容器口令
     * @param keyPassword password of private key|私钥口令
     * @param keystoreType type of keystore|密钥容器类型
     * @return if succeeded return true|成功返回true
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws UnrecoverableKeyException
     */
    public static boolean verifyPrivateKey(String keystoreFile,
        char[] storePassword, char[] keyPassword, String keystoreType)
        throws KeyStoreException, NoSuchAlgorithmException,
        CertificateException, IOException, UnrecoverableKeyException
    {
        KeyStore ks = materialFactory.loadKeyStore(keystoreFile, storePassword,
            keystoreType);

        Enumeration<String> e = ks.aliases();
        String alias = null;
        while (e.hasMoreElements())
        {
            alias = (String) e.nextElement();
            if (ks.isKeyEntry(alias))
            {
                ks.getKey(alias, keyPassword);
                return true;
            }
        }
        return false;
    }

    /**
     * Transfers a block of bytes to a String which presentation in base 64<br>
     * 将字节转换成使用base 64编码的字符串<br>
     * 
     * @param encode
     *            byte array|字节数组
     * @return string in base 64 presentation<br>
     *         以base 64表示的字符串<br>
     */
    static String encodeToBase64(byte[] encode)
    {
        return encoder.encode(encode);
    }

    /**
     * Translate from base 64 presentation to bytes<br>
     * 将使用base 64编码的字符串转换成字节<br>
     * 
     * @param base64
     *            string in base 64 presentation|以base 64表示的字符串<br>
     * @return byte array|字节数组
     * @throws IOException
     */
    private static byte[] decodeFromBase64(String base64) throws IOException
    {
        return decoder.decodeBuffer(base64);
    }
}
