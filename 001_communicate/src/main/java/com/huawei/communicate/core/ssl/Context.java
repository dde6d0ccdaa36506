/*
 * Builds SSL contexts and socket factories by loading key and trust material into a wrapped SSL
 * object and setting its options. Checked exceptions are turned into SSLIntializtionException with
 * a numeric code. The static createSSLContext takes explicit parameters, builds a new Context and
 * returns its SSLContext in one call. The instance path runs init with a Configurator first, and
 * createSocketFactory afterwards. A missing file (FileNotFoundException) is only logged, so
 * creation goes on with that material absent.
 */
package com.huawei.communicate.core.ssl;

import com.huawei.communicate.core.ssl.util.CipherMapping;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 创建SSL相关工厂类，主要是SSLContext的工厂类
 * 
 * 
 * @see SSL
 */
public class Context {

	/**
	 *  日志记录器
	 */
	private static Logger logger = LoggerFactory.getLogger(Context.class);

	/**
	 * create the SSL 
	 */
	private SSL theSSL;
	/**
	 * Set only through setConfigurator; init reads its argument but does not store it here.
	 */
	private Configurator configurator = null;
	/**
	 * 默认构造函数
	 */
	public Context() {
		this.theSSL = new SSL();
	}
	/**
	 * 
	 * @param idCert  存放自己证书的文件
	 * @param storeType 证书的类型,JKS 或PKCS12
	 * @param pfxPwd  打开存放自己证书文件的密码
	 * @param keyPwd  解密自己的私钥的密码
	 * @param trustCert 被信任的CA证书
	 * @param crl 证书撤销列表
	 * @param protVersion 被选用的协议版本
	 * @param cipherSuites 被选用的加密算法版本
	 * @param authPeer 是否认证对端
	 * @return 创建的SSLContext
	 * @throws SSLIntializtionException 
	 */
	public static SSLContext createSSLContext(String idCert,
			String storeType, char[] pfxPwd, char[] keyPwd,
			String trustCert, String crl, String protVersion,
			String[] cipherSuites, boolean authPeer) throws SSLIntializtionException {
		// Stays null if the key store file is not found, and is then passed on as null.
		KeyMaterial km = null;
		try {
			km = new KeyMaterial(idCert, pfxPwd, keyPwd, storeType);
		} catch(FileNotFoundException e) {
			logger.info("", e);
		} catch(KeyStoreException e) {
			throw new SSLIntializtionException(e.getMessage(), 1, e);
		} catch(NoSuchAlgorithmException e) {
			throw new SSLIntializtionException(e.getMessage(), 1, e);
		} catch(CertificateException e) {
			throw new SSLIntializtionException(e.getMessage(), 1, e);
		} catch(IOException e) {
			// Placed after the FileNotFoundException catch, so a missing file is only logged while
			// any other I/O failure maps to code 2.
			throw new SSLIntializtionException(e.getMessage(), 2, e);
		}

		// Trust material is always created on this path, even when trustCert is empty, unlike in
		// init.
		TrustMaterial tm = new TrustMaterial();
		try {
			tm.addTrustCert(trustCert);
		} catch(CertificateException e) {
			throw new SSLIntializtionException(e.getMessage(), 4, e );	
		} catch (FileNotFoundException e) {
			logger.info("", e);
		}
		
		try {
			tm.addCRL(crl);
		} catch (FileNotFoundException e) {
			logger.info("", e);
		}
		catch(CertificateException e) {
			throw new SSLIntializtionException(e.getMessage(), 7, e );	
		} catch (CRLException e) {
			throw new SSLIntializtionException(e.getMessage(), 8, e );	
		}

		// Materials and options must be on the new Context before createSSLContext runs, because
		// the SSL object uses them when it builds the context.
		Context context = new Context();
		context.addKeyMaterial(km);
		context.addTrustMaterial(tm);
		context.setAuthPeer(authPeer);
		// A null or empty version falls back to "TLSv1.2". cipherSuites is passed through without
		// a default.
		if(protVersion == null || "".equals(protVersion)) 
			protVersion = "TLSv1.2";
		context.setEnabledProtocolVersion(protVersion);
		context.setEnabledCipherSuites(cipherSuites);

		SSLContext sslcontext = null;
		try {
			// Failure codes here: key management and key store errors give 9, an unrecoverable key
			// gives 10, trust store errors give 11, and an unknown protocol version gives 12.
			sslcontext = context.createSSLContext();
		} catch (KeyManagementException e) {
			throw new SSLIntializtionException(e.getMessage(), 9, e );
		} catch (KeyStoreException e) {
			throw new SSLIntializtionException(e.getMessage(), 9, e );
		} catch (UnrecoverableKeyException e) {
			throw new SSLIntializtionException(e.getMessage(), 10, e );
		} catch (NoSuchProtocolVersionException e) {
			throw new SSLIntializtionException(e.getMessage(), 12, e );
		} catch (TrustStoreException e) {
			throw new SSLIntializtionException(e.getMessage(), 11, e );
		}
		
		return sslcontext;
	}

	public SSLContext createSSLContext() throws NoSuchProtocolVersionException,
			KeyManagementException, KeyStoreException,
			UnrecoverableKeyException,TrustStoreException {
		return this.theSSL.createSSLContext();
	}
	public void setConfigurator(Configurator config){
		this.configurator = config;
	}

	public Configurator getConfigurator(){
		return this.configurator;
	}	
	
	/**
	 * setAuthPeer
	 * 
	 * @param authPeer 是否认证对端
	 */
	public void setAuthPeer(boolean authPeer) {
		this.theSSL.setAuthPeer(authPeer);
	}

	/**
	 * authPeer
	 * @return 是否认证对端
	 */
	public boolean authPeer() {
		return this.theSSL.authPeer();
	}

	/**
	 * setEnabledCipherSuites
	 * 
	 * @param cipherSuites
	 * @return 
	 */
	public String[] setEnabledCipherSuites(String[] cipherSuites) {
		return this.theSSL.setEnabledCipherSuites(cipherSuites);
	}

	/**
	 * getEnabledCipherSuites
	 * @return 
	 */
	public String[] getEnabledCipherSuites() {
		return this.theSSL.getEnabledCipherSuites();
	}

	/**
	 * setEnabledProtocolVersion
	 * 
	 * @param ver
	 * @return
	 */
	public String setEnabledProtocolVersion(String ver) {
		return this.theSSL.setEnabledProtocolVersion(ver);
	}

	/**
	 * getEnabledProtocolVersion
	 * 
	 */
	public String getEnabledProtocolVersion() {
		return this.theSSL.getEnabledProtocolVersion();
	}
	
	public void addKeyMaterial(KeyMaterial keyMaterial){
		this.theSSL.addKeyMaterial(keyMaterial);
	}
	
	public void addTrustMaterial(TrustMaterial trustMaterial){
		this.theSSL.addTrustMaterial(trustMaterial);
	}
    
	/**
	 * Reads every setting from the configurator up front. Codes match the static path: 1 for key
	 * store, algorithm or certificate errors, 2 for other I/O errors, 4 for trust certificate
	 * errors, and 7 or 8 for CRL errors.
	 */
	public void init(Configurator config) throws SSLIntializtionException {
		String keystore_file = config.getKeyStore();
		String keystore_type = config.getKeyStroeType();
		char[] store_pwd = config.getStorePassword();
		char[] key_pwd = config.getKeyPassword();
		String trust_cert_file = config.getTrustCert();
		String crl_file = config.getCRL();

		KeyMaterial km = null;
		TrustMaterial tm = null;
		// When the key store path is null or empty, key material is skipped and km stays null.
		if((keystore_file != null) && !"".equals(keystore_file)) {
			try {
				km = new KeyMaterial(keystore_file, store_pwd, key_pwd, keystore_type);
			} catch(KeyStoreException e) {
				throw new SSLIntializtionException(e.getMessage(), 1, e );
			} catch(NoSuchAlgorithmException e) {
				throw new SSLIntializtionException(e.getMessage(), 1, e );
			} catch(CertificateException e) {
				throw new SSLIntializtionException(e.getMessage(), 1, e );
			} catch (FileNotFoundException e) {
				logger.info("", e);
			} catch(IOException e) {
				throw new SSLIntializtionException(e.getMessage(), 2, e );
			}
		}

		// TrustMaterial is created only when a trust certificate path is given.
		if((trust_cert_file != null) && !"".equals(trust_cert_file)) {
			tm = new TrustMaterial();
			try {
				tm.addTrustCert(trust_cert_file);
			} catch(CertificateException e) {
				throw new SSLIntializtionException(e.getMessage(), 4, e );	
			} catch (FileNotFoundException e) {
				logger.info("", e);
			}
		}
		
		// The CRL is loaded only when a trust certificate path is also given, since tm exists only
		// in that case.
		if((trust_cert_file != null) && !"".equals(trust_cert_file)) {
			if((crl_file != null) && !"".equals(crl_file)) {
				try {
					tm.addCRL(crl_file);
				} catch (FileNotFoundException e) {
					logger.info("", e);
				}
				catch(CertificateException e) {
					throw new SSLIntializtionException(e.getMessage(), 7, e );	
				} catch (CRLException e) {
					throw new SSLIntializtionException(e.getMessage(), 8, e );	
				}
			}	
		}
		// Either argument may be null here if its file was skipped or not found.
		this.addKeyMaterial(km);
		this.addTrustMaterial(tm);

		// With no Option, the SSL object keeps its existing settings. Unlike the static path, the
		// version is not given a default here. The cipher list comes from the encryption level
		// through CipherMapping.
		Option option = config.getOption();
		if(option != null) {
			boolean auth_peer = option.isEnableAuthPeer();
			String version = option.getVersion();
			String encrypt_level = option.getEncryptLevel();
			this.theSSL.setAuthPeer(auth_peer);
			this.theSSL.setEnabledProtocolVersion(version);
			this.theSSL.setEnabledCipherSuites(CipherMapping.getCipherList(encrypt_level));
		}
	}
	
	/**
	 * 创建SSLSocketFactory
	 * @return 
	 */
	public SocketFactory createSocketFactory() throws SSLIntializtionException {
		// Uses the same codes as createSSLContext, and NoTrustCertException is also mapped to 11,
		// the trust store code.
		try {
			return this.theSSL.createSocketFactory();
		} catch (KeyManagementException e) {
			throw new SSLIntializtionException(e.getMessage(), 9, e );
		} catch (KeyStoreException e) {
			throw new SSLIntializtionException(e.getMessage(), 9, e );
		} catch (UnrecoverableKeyException e) {
			throw new SSLIntializtionException(e.getMessage(), 10, e );
		} catch (NoSuchProtocolVersionException e) {
			throw new SSLIntializtionException(e.getMessage(), 12, e );
		} catch (TrustStoreException e) {
			throw new SSLIntializtionException(e.getMessage(), 11, e );
		} catch (NoTrustCertException e) {
			throw new SSLIntializtionException(e.getMessage(), 11, e );
		}
	}
}
