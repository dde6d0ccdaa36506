/*
 * Response message holding a result code and the RSA public and private keys. Both key fields
 * start as empty AsnRsaKey objects rather than null, and the copy constructor fills them through
 * the inherited copy method.
 */
package com.huawei.communicate.impl.security;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

/**
 * 返回的公钥和私钥
 * 
 */
@NiClass
public class AsnGetRsaKeyRsp extends BaseFStruct
{
    /** 错误码*/
    public BigInteger result;
    
    /**公钥*/
    public AsnRsaKey publicKey = new AsnRsaKey();
    
    /**私钥*/
    public AsnRsaKey privateKey = new AsnRsaKey();
    
    /**
     * 默认构造函数
     */
    public AsnGetRsaKeyRsp()
    {
    }
    
    /**
     * 拷贝构造函数
     * 用mgr初始化类对象
     * 
     * @param mgr 已创建的同类的对象
     */
    public AsnGetRsaKeyRsp(final AsnGetRsaKeyRsp mgr)
    {
        this.copy(mgr);
    }
}
