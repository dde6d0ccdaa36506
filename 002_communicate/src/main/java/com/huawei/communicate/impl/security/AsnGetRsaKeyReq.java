/*
 * Request message carrying only a user ID, used to ask for an RSA public and private key pair; the
 * copy constructor fills a new instance through the inherited copy method.
 */
package com.huawei.communicate.impl.security;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

/**
 * 请求获取Rsa公钥和私钥
 * 
 */
@NiClass
public class AsnGetRsaKeyReq extends BaseFStruct
{
    /**用户ID*/
    public BigInteger userID;
    
    /**
     * 默认构造函数
     */
    public AsnGetRsaKeyReq()
    {
    }
    
    /**
     * 【功能简述】拷贝构造函数
     * 【功能详细描述】拷贝构造函数，用mgr初始化类对象
     * 
     * @param mgr 已创建的同类的对象
     */
    public AsnGetRsaKeyReq(final AsnGetRsaKeyReq mgr)
    {
        this.copy(mgr);
    }
}
