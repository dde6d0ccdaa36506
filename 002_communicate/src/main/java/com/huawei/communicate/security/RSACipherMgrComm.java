/*
 * Holds process-wide RSA key material for message encryption, fetched on first use from a remote
 * process through a message proxy. Each getter checks its key field and, if it is null, runs
 * initKey under a shared lock. initKey retries the request and parses the hex-text public key
 * directly. It parses the private key only after unwrapping it with WrapUtil, then stores both
 * keys through setters guarded by a second lock. A failed fetch leaves the fields unset, so the
 * next getter call tries again.
 */
package com.huawei.communicate.security;

import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.impl.security.AsnGetRsaKeyReq;
import com.huawei.communicate.impl.security.AsnGetRsaKeyRsp;
import com.huawei.communicate.proxy.IProxyService;
import com.huawei.communicate.proxy.MSGHeadBuilder;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.wrap.WrapUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***************************************************************************
 * 
 * 消息密钥管理类
 ***************************************************************************/
public class RSACipherMgrComm
{

    /**
     * Eagerly created singleton shared by all callers, including every RSACipherOperComm instance.
     */
    private static RSACipherMgrComm instance = new RSACipherMgrComm();

    /**
     * Receiver process ID placed in the key request header.
     */
    private static final char MC_PROCID = 0xBB9;

    private static final int FRAMECMDCODE_GET_RSA_KEYINFO = 4193199;

    private static final Logger log = LoggerFactory.getLogger(RSACipherMgrComm.class);

    private PublicKey pubkey = null;

    /**
     * setKeyLock guards writes made through the setters, while initKeyLock serializes the lazy
     * fetches so concurrent getters run initKey one at a time.
     */
    private Object setKeyLock = new Object();

    private Object initKeyLock = new Object();

    private RSAPublicKeySpec pubKeySpec = null;

    private PrivateKey privateKey = null;

    public static final int RETRY_COUNT = 300;

    private static final int USER_ID = 10;

    /**
     * 初始化WrapUtil
     */
    static
    {
        try
        {
            // Runs once at class load; a failure is only logged and class loading continues.
            WrapUtil.setDynKeyDir();
        }
        catch (Exception e)
        {
            log.error("setDynKeyDir fail.", e);
        }
    }

    /**
     * 获取RSACipherMgrComm实例
     * 
     * @return RSACipherMgrComm实例
     */
    public static RSACipherMgrComm getInstance()
    {
        return instance;
    }

    /**
     * 获取并设置公钥和私钥信息
     */
    public void initKey()
    {
        // The loop runs while the counter is non-negative, so 300 allows up to 301 attempts, and
        // only exhausting them drives it to -1, which the check after the loop relies on.
        int retryCount = RETRY_COUNT;

        MSGHead msgHead = MSGHeadBuilder.createMSGHead(FRAMECMDCODE_GET_RSA_KEYINFO);
        msgHead.receiverProcID = MC_PROCID;
        msgHead.receiverProcHandle = 0;
        msgHead.receiverModule = 0;

        AsnGetRsaKeyReq req = new AsnGetRsaKeyReq();
        req.userID = BigInteger.valueOf(USER_ID);
        AsnGetRsaKeyRsp rsp = new AsnGetRsaKeyRsp();

        while (retryCount >= 0)
        {
            IProxyService proxyService = null;
            try
            {
                // A missing proxy or an exception here costs one attempt and a 1-second wait, and
                // a failed send below costs one attempt and a 3-second wait, so the whole loop can
                // block for several minutes.
                proxyService = MsgProxy.getProxyService(Configuration.getInstance().getDefaultProcessInfo());
                if (null == proxyService)
                {
                    // 获取代理失败，重试检测
                    log.warn("the proxyService is null, wait and try again.");
                    Thread.sleep(1 * 1000L);
                    retryCount--;
                    continue;
                }
            }
            catch (Exception e)
            {
                log.error("get proxyService error, ", e);
                retryCount--;
                try
                {
                    Thread.sleep(1 * 1000L);
                    continue;
                }
                catch (InterruptedException e1)
                {
                    log.error(e1.getMessage());
                    continue;
                }
            }
            
            // rsp is reused across attempts and filled in by the send; success needs both a zero
            // return code and a zero result inside the response.
            int retcode = proxyService.sendMessage(msgHead, req, rsp);

            if (retcode == 0 && 0 == rsp.result.intValue())
            {
                // 消息发送成功并且rsp.result为0，可以跳出这个循环了。
                break;
            }
            else if (retcode != 0)
            {
                // 消息发送失败，记日志，然后继续发送消息
                log.error("init RSA Key send message msg code is " + retcode);
            }
            else
            {
                // 请求处理失败，记日志，然后继续发送消息
                log.error("init RSA Key get rsp result is " + rsp.result.intValue());
            }

            retryCount--;

            try
            {
                Thread.sleep(3 * 1000L);
            }
            catch (Exception e)
            {
            }
        }

        // The counter is negative only when every attempt failed; the key fields are then left
        // untouched.
        if (retryCount < 0)
        {
            log.error("get RSA Key error");
            return;
        }
        // Modulus and exponent arrive as UTF-8 text of hexadecimal digits and are parsed with
        // radix 16; for example, the text "10001" becomes 65537.
        String moduleStr = new String(rsp.publicKey.modulus, StandardCharsets.UTF_8);
        String exponentStr = new String(rsp.publicKey.exponent, StandardCharsets.UTF_8);
         
        BigInteger module = new BigInteger(moduleStr, 16);
        BigInteger exponent = new BigInteger(exponentStr, 16);
        pubKeySpec = new RSAPublicKeySpec(module, exponent);
        // The public key is stored before the private part is unwrapped, so a decryption failure
        // below leaves a public key with no private key, and getPrivateKey will call initKey
        // again.
        setPubKey(pubKeySpec);
         
        String primoduleStr = "";
        String priexponentStr = "";
        try
        {
            // The private key parts are wrapped: their text is first decrypted with the working
            // key, and the result is then parsed as hex like the public parts.
            primoduleStr = new String(WrapUtil.decryptByWorkingKey(new String(rsp.privateKey.modulus, StandardCharsets.UTF_8).toCharArray()));
            priexponentStr = new String(WrapUtil.decryptByWorkingKey(new String(rsp.privateKey.exponent, StandardCharsets.UTF_8).toCharArray()));
        }
        catch (Exception e)
        {
            log.error("decrypt private RSA Key error");
            return;
        }        
        BigInteger primodule = new BigInteger(primoduleStr, 16);
        BigInteger priexponent = new BigInteger(priexponentStr, 16);                      
        RSAPrivateKeySpec priKeySpec = new RSAPrivateKeySpec(primodule, priexponent);
        setPrivateKey(priKeySpec);
    }

    /**
     * 设置公钥信息
     * 
     */
    public void setPubKey(RSAPublicKeySpec pubKeySpec)
    {
        synchronized (setKeyLock)
        {
            try
            {
                // The spec is recorded even if key generation below throws; that failure is only
                // logged and pubkey keeps its previous value.
                this.pubKeySpec = pubKeySpec;
                KeyFactory fact = KeyFactory.getInstance("RSA");
                pubkey = fact.generatePublic(pubKeySpec);
            }
            catch (Exception e)
            {
                log.error("init PubKey Key fail");
            }
        }
    }

    /**
     * 设置私钥信息
     * 
     */
    public void setPrivateKey(RSAPrivateKeySpec privateKeySpec)
    {
        synchronized (setKeyLock)
        {
            try
            {
                KeyFactory fact = KeyFactory.getInstance("RSA");
                privateKey = fact.generatePrivate(privateKeySpec);
            }
            catch (Exception e)
            {
                log.error("init Private Key fail");
            }
        }
    }

    /**
     * 返回公钥信息
     * 
     * @return 公钥信息
     */
    public RSAPublicKeySpec getPubKeySpec()
    {
        // Double-checked on pubkey rather than on pubKeySpec, so a spec recorded by a failed
        // setPubKey does not prevent another fetch.
        if (pubkey == null)
        {
            synchronized (initKeyLock)
            {
                if (pubkey == null)
                {
                    initKey();
                }
            }
        }
        return pubKeySpec;
    }

    /**
     * 获取公钥信息
     * 
     * @return 公钥信息
     */
    public PublicKey getPubKey()
    {
        if (pubkey == null)
        {
            synchronized (initKeyLock)
            {
                if (pubkey == null)
                {
                    initKey();
                }
            }
        }
        return pubkey;
    }

    /**
     * 获取私钥信息
     * 
     * @return 私钥信息
     */
    public PrivateKey getPrivateKey()
    {
        // Checks privateKey, not pubkey, so a run of initKey that stored only the public key makes
        // this getter fetch both keys again.
        if (privateKey == null)
        {
            synchronized (initKeyLock)
            {
                if (privateKey == null)
                {
                    initKey();
                }
            }
        }
        return privateKey;
    }

    /**
     * 获取操作实例
     * 
     * @return 操作实例
     */
    public IRSACipherOper getCipherOper()
    {
        // Returns a new operator on each call; it holds no state of its own and looks the keys up
        // from this singleton whenever it encrypts or decrypts.
        return new RSACipherOperComm();
    }
}
