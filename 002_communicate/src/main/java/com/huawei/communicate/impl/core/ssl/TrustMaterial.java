package com.huawei.communicate.impl.core.ssl;

import com.huawei.communicate.impl.core.ssl.util.MaterialFactory;

import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustMaterial
{
    /**
     * 证书吊销列表
     */
    private List<CRL> peerCRLs = null;
    
    /**
     * This is only the starting capacity; the list grows past 16.
     */
    private static final int CRL_SIZE = 16;
    
    private List<Certificate> trustCerts = null;
    
    private static final int CERT_SIZE = 16;
    
    private boolean bAuthPeer = true;
    
    /**
     * 证书密钥管理的密钥管理工厂
     */
    private MaterialFactory theMaterialBuilder;
    
    /**
     * 构造方法
     */
    public TrustMaterial()
    {
        peerCRLs = new ArrayList<>(CRL_SIZE);
        
        trustCerts = new ArrayList<>(CERT_SIZE);
        theMaterialBuilder = new MaterialFactory();
    }
    
    public void setAuthPeer(boolean authPeer)
    {
        bAuthPeer = authPeer;
    }
    
    public boolean authPeer()
    {
        return bAuthPeer;
    }
    
    public void addCRL(CRL crl)
    {
        peerCRLs.add(crl);
    }
    
    public void addCRL(String CRLFile) throws FileNotFoundException, CertificateException,
        CRLException
    {
        CRL[] crls = this.theMaterialBuilder.loadCRLs(CRLFile);
        
        // A null result from the loader adds nothing instead of failing.
        if (null != crls)
        {
            final int size = crls.length;
            for (int i = 0; i < size; i++)
            {
                peerCRLs.add(crls[i]);
            }
        }
    }
    
    public void addTrustCert(Certificate cert)
    {
        trustCerts.add(cert);
    }
    
    public void addTrustCert(String certFile) throws CertificateException, FileNotFoundException
    {
        Certificate[] certs = this.theMaterialBuilder.loadCerts(certFile);
        
        if (null != certs)
        {
            final int size = certs.length;
            for (int i = 0; i < size; i++)
            {
                trustCerts.add(certs[i]);
            }
        }
    }
    
    /**
     * 加载失败时抛出KeyStoreException
     */
    protected KeyStore getKeyStore() throws KeyStoreException
    {
        // The store is rebuilt from the current trust certificates on every call.
        return this.theMaterialBuilder.loadKeyStore(trustCerts, "JKS");
    }
    
    public TrustManager[] getTrustManagers() throws NoSuchAlgorithmException, KeyStoreException
    {
        KeyStore trustStore = getKeyStore();
        
        TrustManagerFactory tmf = null;
        
        // Throws NoSuchAlgorithmException when no installed provider offers SunX509.
        tmf = TrustManagerFactory.getInstance("SunX509");
        
        tmf.init(trustStore);
        return getWrappedTrustManagers(tmf.getTrustManagers());
    }
    
    /**
     * 获取扩展的TM
     * 
     * @param tms X509信任管理器
     * @return TrustManager信任管理器
     */
    private TrustManager[] getWrappedTrustManagers(TrustManager[] tms)
    {
        // The CRLs are copied into an array here, so CRLs added after the managers are built do
        // not reach them.
        CRL[] crls = peerCRLs.toArray(new CRL[peerCRLs.size()]);
        int len = tms.length;
        X509TrustManagerCRL[] crlTMs = new X509TrustManagerCRL[len];
        for (int i = 0; i < len; i++)
        {
            // This cast assumes the factory returns only X509 trust managers; any other kind
            // throws ClassCastException.
            crlTMs[i] = new X509TrustManagerCRL((X509TrustManager)tms[i]);
            crlTMs[i].setCRLs(crls);
            // The peer-authentication flag is also read only at build time, so call setAuthPeer
            // before getTrustManagers.
            crlTMs[i].setAuthPeer(bAuthPeer);
        }
        
        return crlTMs;
    }
}
