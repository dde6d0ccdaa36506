package com.huawei.communicate.impl.core.ssl;

/**
 * 没有信任证书异常类
 * 
 */

public class NoTrustCertException extends Exception
{
    /**
     * 序列ID
     */
    private static final long serialVersionUID = 8566559811764219243L;

    /**
     * 构造函数
     */
    public NoTrustCertException()
    {
        super();
    }

    /**
     * 构造函数
     * @param msg 异常信息
     */
    public NoTrustCertException(String msg)
    {
        super(msg);
    }

    /**
     * 构造函数
     * @param desc 描述信息
     * @param cause 异常原因
     */
    public NoTrustCertException(final String desc, final Throwable cause)
    {
        super(desc, cause);
    }
}
