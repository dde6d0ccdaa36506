/*
 * Holds an RSA key as raw modulus and exponent byte arrays in a BaseFStruct-derived structure,
 * with a copy constructor that fills a new instance from another one.
 */
package com.huawei.communicate.impl.security;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

/**
 * RSA密钥结构
 * 
 */
@NiClass
public class AsnRsaKey extends BaseFStruct
{
    /**Modulus byte[]*/
    public byte[] modulus;
    
    /**指数byte[]*/
    public byte[] exponent;
    
    /**
     * 默认构造函数
     */
    public AsnRsaKey()
    {
    }
    
    /**
     * 拷贝构造函数
     * 用mgr初始化类对象
     * 
     * @param mgr 已创建的同类的对象
     */
    public AsnRsaKey(final AsnRsaKey mgr)
    {
        // The inherited copy method fills the fields here, so modulus and exponent are not
        // assigned directly in this constructor.
        this.copy(mgr);
    }
}
