/*
 * Holds a loaded KeyStore plus a private copy of the private-key password and turns them into
 * KeyManagers for SSL connections. The stream and file constructors hand the store password and
 * type to MaterialFactory.loadKeyStore, while the third constructor takes an existing KeyStore.
 * getKeyManagers then feeds both fields to a SunX509 KeyManagerFactory on each call.
 */
package com.huawei.communicate.impl.core.ssl;

import com.huawei.communicate.impl.core.ssl.util.MaterialFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.slf4j.LoggerFactory;

/**
 * 服务器上个人密钥管理<br>
 * 该类管理着Keystore对象<br>
 * 
 * @see KeyStore
 */
public class KeyMaterial
{
    /**
     * 密钥属性的SSL上下文
     */
    private KeyStore keystore = null;
    
    /**
     * keystore里面密钥对的密码可以通过该密码获取对应的private KEY
     */
    private char[] keypass = null;
    
    /**
     * 个人密钥管理的密钥管理工厂
     */
    private MaterialFactory theMaterialBuilder = new MaterialFactory();
    
    /**
     * 
     * 构造方法<br>
     *
     * @param in 带有密钥信息的keystore文件流
     * @param keystore_password  keystore的密码
     * @param key_password keystore里的private key的密码
     * @param strStoreType keystore类型
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public KeyMaterial(InputStream in, char[] keystore_password, char[] key_password, String strStoreType) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        keystore = this.theMaterialBuilder.loadKeyStore(in, keystore_password,strStoreType);
        
        // The array is cloned so that later changes by the caller, such as wiping its own password
        // array, do not alter the stored password; a null password stays null.
        keypass = key_password == null ? null : key_password.clone();
    }
    
    /**
     * 
     * 构造方法，通过文件路径读取keystore的内容<br>
     * 
     * @param strKeyStoreFile keystore文件路径
     * @param keystore_password keystore的密码
     * @param key_password keystore里的对应的key的密码
     * @param strStoreType keystore类型
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException 
     */
    public KeyMaterial(String strKeyStoreFile, char[] keystore_password, char[] key_password, String strStoreType) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        // Declared outside the try so the finally block can close it; it stays null if opening the
        // file throws, which the null check below handles.
        FileInputStream fin = null;
        try
        {
            fin = new FileInputStream(strKeyStoreFile);
        
            keystore = this.theMaterialBuilder.loadKeyStore(fin, keystore_password,strStoreType);
            
            keypass = key_password == null ? null : key_password.clone();
        }
        finally
        {
            if (null != fin)
            {
                try
                {
                    fin.close();
                }
                catch (IOException ioex)
                {
                    // A close failure is only logged, so it neither masks an exception already
                    // thrown by loading nor fails a load that succeeded.
                    LoggerFactory.getLogger(KeyMaterial.class).info("Close FileInputStream error.", ioex);
                }
            }
        }
            
    }
    
    /**
     * 构造函数式，指定keystore，和指定keystore里面的私钥的密码
     * 
     * @param keyStore keystore对象
     * @param keyPassword 密钥的密码
     */
    public KeyMaterial(KeyStore keyStore, char[] keyPassword)
    {
        // The KeyStore reference is stored as given, so later changes to that object are seen by
        // getKeyManagers.
        this.keystore = keyStore;
        keypass = keyPassword == null ? null : keyPassword.clone();
    }
    
    /**
     * 获取密钥管理器，适用于SSL连接
     * @return KeyManager数组
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws UnrecoverableKeyException
     */
    public KeyManager[] getKeyManagers() throws NoSuchAlgorithmException, KeyStoreException,
        UnrecoverableKeyException
    {
        // 使用SunX509算法
        KeyManagerFactory kmf = null;
        // A new factory is built on every call, so each call returns a fresh KeyManager array from
        // the current keystore contents.
        kmf = KeyManagerFactory.getInstance("SunX509");
        // keypass is what recovers the private keys; a wrong password surfaces here as
        // UnrecoverableKeyException.
        kmf.init(keystore, keypass);
        
        return kmf.getKeyManagers();
    }
    
    /**
     * Leaves keystore and keypass null.
     */
    public KeyMaterial(){}

}
