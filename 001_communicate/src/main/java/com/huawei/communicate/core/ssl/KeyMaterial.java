package com.huawei.communicate.core.ssl;

import com.huawei.communicate.core.ssl.util.MaterialFactory;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyMaterial
{
    private KeyStore keystore = null;
    private char[] keypass = null;
    
    private MaterialFactory theMaterialBuilder = new MaterialFactory();

    /**
     * Create an empty KeyMaterial.
     */
    public KeyMaterial() {	
    }
    
    /**
     * Create a KeyMaterial with KeyStore extracted from <code>keystoreInput</code>,
     * password of keystore and password of key.
     *
     * @param keystoreInput InputStream within which the keystore data is carried
     * @param storePass indicate what password is used for unlocking the KeyStore
     * @param keyPass indicate what password is used for recovering key from the KeyStore
     * @param keystoreType indicate the type of KeyStore
     * @exception KeyStoreException if <code>keystore</code> can not be load
     * @exception NoSuchAlgorithmException if specified algorithm in <code>keystore</code> can not be found
     * @exception CertificateException if any of the certificates in <code>keystore</code> cannot be found
     */
    public KeyMaterial( InputStream keystoreInput, char[] storePass,
		char[] keyPass, String keystoreType )
	throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
			keystore = theMaterialBuilder.loadKeyStore( keystoreInput, storePass, keystoreType);
	    keypass = keyPass;
	}
	
    /**
     * Create a KeyMaterial with KeyStore extracted from <code>keystoreFile</code>,
     * password of keystore and password of key.
     *
     * @param keystoreFile indicate keystore file
     * @param storePass indicate what password is used for unlocking the KeyStore
     * @param keyPass indicate what password is used for recovering key from the KeyStore
     * @param keystoreType indicate the type of KeyStore
     * @exception KeyStoreException if <code>keystore</code> can not be load
     * @exception NoSuchAlgorithmException if specified algorithm in <code>keystore</code> can not be found
     * @exception CertificateException if any of the certificates in <code>keystore</code> cannot be found
     * @exception FileNotFoundException if <code>keystoreFile</code> can not be found
     */
    public KeyMaterial(String keystoreFile, char[] storePass,char[] keyPass, String keystoreType) 
		throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
			FileInputStream fin=null;
			try{
			    fin=new FileInputStream(keystoreFile);
			    keystore = theMaterialBuilder.loadKeyStore( fin, storePass, keystoreType);
				  keypass = keyPass;	
			}finally{		
        if (fin != null) {
          try {
            fin.close();    
          } catch (IOException ioex) {
      		  Logger log = LoggerFactory.getLogger(KeyMaterial.class);
      		  if (log.isInfoEnabled()) {
      			  log.info("Close FileInputStream error.", ioex);
      		  }
          }
   			}
			}	
	}
	
    /**
     * Create a KeyMaterial with <code>keystore</code> and key-password.
     *
     * @param keystore KeyStore from which key and certificate chains can be recovered   
     * @param keyPass indicate what password is used for recovering key from the KeyStore
     */
    public KeyMaterial(KeyStore keystore, char[] keyPass) {
		    this.keystore = keystore;
		    keypass = keyPass;
	  }
	
  	public KeyManager[] getKeyManagers()
  		throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
  	  KeyManagerFactory kmf = null;
  	  kmf = KeyManagerFactory.getInstance("SunX509"); //$NON-NLS-1$
    		kmf.init(keystore, keypass);

    		return kmf.getKeyManagers();
  	}
}
