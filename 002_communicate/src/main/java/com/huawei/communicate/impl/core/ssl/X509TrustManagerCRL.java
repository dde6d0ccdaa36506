/*
 * Adds revocation checking to server certificate validation. With peer authentication on,
 * checkServerTrusted first checks each certificate's dates. It then lets the wrapped trust manager
 * verify the chain. Finally it checks every certificate against the CRLs supplied by setCRLs,
 * using filterCRL to pick current CRLs from that certificate's issuer and validateCert to reject a
 * revoked certificate. Client certificate checks are inherited unchanged.
 */
package com.huawei.communicate.impl.core.ssl;

import java.io.IOException;
import java.security.cert.CRL;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * 扩充TrustManager，可以将证书撤销列表（CRL）加入java的TrustManager realizer<br>
 * 
 * 
 */
public class X509TrustManagerCRL extends X509TrustManagerWrapper
{
    
    /**
     * CRLs supplied through setCRLs. Null or empty turns revocation checks off; a non-empty array
     * requires a current CRL for every certificate in the chain.
     */
    private CRL[] peerCRL = null;
    
    /**
     * 构造方法用于包装一个正常的TrustManager，而附加上证书撤销列表的功能 
     * 
     * @param trustManager X509信任管理器
     */
    public X509TrustManagerCRL(X509TrustManager trustManager)
    {
        super(trustManager);
    }
    
    /**
     * {@inheritDoc}<br> {@inheritDoc}<br>
     * 
     * @see com.huawei.communicate.impl.core.ssl.X509TrustManagerWrapper#checkServerTrusted(java.security.cert.X509Certificate[],
     *      java.lang.String)
     */
    @Override
    public void checkServerTrusted(X509Certificate[] cerChain, String authType)
        throws CertificateException
    {
        // With peer authentication off nothing is checked, not even by the wrapped trust manager.
        if (!authPeer())
        {
            return;
        }
        
        // 验证证书有效期，无效时抛出异常
        for (X509Certificate ca : cerChain)
        {
            // checkValidity throws for an expired or not-yet-valid certificate before the wrapped
            // manager runs.
            ca.checkValidity();
        }
        
        // 验证证书是否正由可信的CA机构颁发
        super.checkServerTrusted(cerChain, authType);
        
        // 校验CRL
        if (null != peerCRL)
        {
            int cert_len = cerChain.length;
            String cert_issuer_name = null; // 证书的颁发机构名
            Collection<String> col = new ArrayList<>(cert_len);
            X509CRLSelector crlsel = new X509CRLSelector();
            
            // 验证证书是否被吊销或为空，为空表示无吊销列表
            int crl_len = peerCRL.length;
            if (crl_len > 0)
            {
                // Example: for chain [server, intermediate], the server needs a current CRL issued
                // by the intermediate and the intermediate one issued by its own issuer; a
                // self-signed root in the chain needs a CRL from itself.
                for (int i = 0; i < cert_len; i++)
                {
                    cert_issuer_name = cerChain[i].getIssuerX500Principal().getName();
                    
                    // The collection and selector are reused across certificates, so clearing
                    // first leaves only the current issuer name as the match criterion.
                    col.clear();
                    col.add(cert_issuer_name);
                    
                    try
                    {
                        // setIssuerNames throws IOException when a name cannot be parsed; this is
                        // reported as a CRL problem with the original cause attached.
                        crlsel.setIssuerNames(col);
                    }
                    catch (IOException e)
                    {
                        CRLInvalidException ex = new CRLInvalidException(
                            "No CRL is available. Pleaes update the CRL.");
                        ex.initCause(e); // 多个异常附加
                        throw ex;
                    }
                    
                    // 获取有效性检验通过的CRL
                    CRL[] valid_crls = filterCRL(crlsel);
                    if (null == valid_crls || valid_crls.length == 0)
                    {
                        // 该颁发机构没有可用的CRL，拒绝
                        throw new CRLInvalidException("No CRL is available. Pleaes update the CRL.");
                    }
                    
                    // Every matching current CRL is consulted, so a revocation listed in any one
                    // of them rejects the chain.
                    for (int j = 0; j < valid_crls.length; j++)
                    {
                        validateCert(valid_crls[j], cerChain[i]);
                    }
                    
                }
                
            }
        }
        
    }
    
    /**
     * 验证证书是否已经被吊销掉，吊销则抛出 CertRevokedException<br>
     * 
     * @param crl 证书吊销列表
     * @param cerChain 证书链
     * @throws CertRevokedException 证书被吊销异常<br>
     */
    private void validateCert(CRL crl, X509Certificate cerChain) throws CertRevokedException
    {
        // 验证证书是否被吊销掉
        boolean isRevoked = crl.isRevoked(cerChain);
        
        if (isRevoked)
        {
            CertRevokedException ex = new CertRevokedException("Peer's certificate has revoked.");
            throw ex;
        }
    }
    
    public void setCRLs(CRL[] crl)
    {
        // Stores a shallow copy of the array; the CRL objects themselves are shared with the
        // caller.
        peerCRL = null == crl ? null : crl.clone();
    }
    
    /**
     * 证书是否是可用时间内<br>
     * 
     * @param crlsel 筛选出来的适用的证书吊销列表
     * @return CRL[] 可用的证书吊销列表
     * @throws CertificateException 证书异常
     */
    private CRL[] filterCRL(X509CRLSelector crlsel) throws CertificateException
    {
        // Returns the CRLs whose issuer matches the selector and whose next update is still in the
        // future; when none qualify, the result is an empty array, never null.
        int crl_len = peerCRL.length;
        List<X509CRL> tempcrl = new ArrayList<>(crl_len);
        X509CRL xcrl = null;
        
        Date current_date = new Date(System.currentTimeMillis());
        for (int i = 0; i < crl_len; i++)
        {
            // X509CRLSelector.match returns false for any CRL that is not an X509CRL, so the cast
            // below only sees X509CRL objects.
            if (crlsel.match(peerCRL[i]))
            {
                xcrl = (X509CRL)peerCRL[i];
                // 判断不要在下次更新的日期之后
                if (current_date.before(xcrl.getNextUpdate()))
                {
                    tempcrl.add(xcrl);
                }
            }
        }
        
        return tempcrl.toArray(new CRL[tempcrl.size()]);
    }
}
