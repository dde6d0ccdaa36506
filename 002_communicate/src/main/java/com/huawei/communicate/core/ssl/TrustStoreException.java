package com.huawei.communicate.core.ssl;

/**
 * 信任证书库异常类, 校验对端所需的信任证书不正确时抛出
 * 
 */
public class TrustStoreException extends Exception
{
    /**
     * 序列ID
     */
    private static final long serialVersionUID = 4613358012949622270L;

    /**
     * 构造函数
     * @param desc 描述信息
     * @param cause 异常原因
     */
    public TrustStoreException(final String desc, final Throwable cause)
    {
        super(desc, cause);
    }
}
