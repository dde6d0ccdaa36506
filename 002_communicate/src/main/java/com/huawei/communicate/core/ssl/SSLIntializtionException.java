package com.huawei.communicate.core.ssl;

/**
 * SSL初始化异常类, 携带core.ssl.util.Constants.ErrorCode中的错误码
 * 
 */
public class SSLIntializtionException extends Exception
{
    /**
     * 序列ID
     */
    private static final long serialVersionUID = -2839163342212787601L;

    /**
     * 错误码
     */
    private final int errorCode;

    /**
     * 构造函数
     * @param msg 异常信息
     * @param errorCode 错误码
     * @param cause 异常原因
     */
    public SSLIntializtionException(String msg, int errorCode, Throwable cause)
    {
        super(msg, cause);
        this.errorCode = errorCode;
    }

    /**
     * 获取错误码
     * @return 错误码
     */
    public int getErrorCode()
    {
        return errorCode;
    }
}
