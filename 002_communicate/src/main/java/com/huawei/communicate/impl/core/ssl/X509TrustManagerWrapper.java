/*
 * Delegates every X509TrustManager call to a wrapped instance, except that server certificate
 * checks are skipped when bAuthPeer is false. The flag starts true and is changed only through the
 * protected setAuthPeer. Subclasses such as X509TrustManagerCRL read it through authPeer to apply
 * the same rule.
 */
package com.huawei.communicate.impl.core.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 包装TrustManager，支持设置是否验证对端证书
 *
 * 
 */
public class X509TrustManagerWrapper implements X509TrustManager
{
    /**
     * 被包装的信任管理器
     */
    private X509TrustManager trustManager = null;
    
    /**
     * 是否验证对端
     */
    private boolean bAuthPeer = true;
    
    /**
     * 构造方法用于包装一个正常的TrustManager<br>
     * 
     * @param wrappedTrustManager 被包装的信任管理器
     */
    public X509TrustManagerWrapper(X509TrustManager wrappedTrustManager)
    {
        trustManager = wrappedTrustManager;
    }
    
    /**
     * {@inheritDoc}<br>
     * 
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
     *      java.lang.String)
     */
    @Override
    public void checkClientTrusted(X509Certificate[] cerChain, String authType)
        throws CertificateException
    {
        // Client certificate checks are always delegated, whatever bAuthPeer holds.
        trustManager.checkClientTrusted(cerChain, authType);
    }
    
    /**
     * {@inheritDoc}<br>
     * 
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
     *      java.lang.String)
     */
    @Override
    public void checkServerTrusted(X509Certificate[] cerChain, String authType)
        throws CertificateException
    {
        // When false, any server chain is accepted without validation.
        if (authPeer())
        {
            trustManager.checkServerTrusted(cerChain, authType);
        }
        
    }
    
    /**
     * {@inheritDoc}<br>
     * 
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // Accepted issuers come straight from the wrapped manager, unaffected by the
        // peer-authentication flag.
        return trustManager.getAcceptedIssuers();
    }
    
    /**
     * 判断是否验证对端证书<br>
     * 
     * @return 是否验证对端
     */
    public boolean authPeer()
    {
        return bAuthPeer;
    }
    
    /**
     * 设置是否验证对端，只能内部类或者相关子类使用<br>
     * 
     * @param auth 是否验证对端
     */
    protected void setAuthPeer(boolean auth)
    {
        bAuthPeer = auth;
    }
}
