/*
 * Parses the server's two-byte reply to the SOCKS5 greeting into version and chosen method;
 * fromByte rejects shorter input with IllegalArgumentException.
 */
package com.huawei.communicate.core;

/**
 * sock5方法响应.
 */
class Sock5MethodResponse {
    public static final int DATA_LEN = 2;
    
    /**
     * 协议版本.
     */
    public byte version;
    public char method;
    public static final int METHOD_ERROR = 0xff;
    
    /**
     * 从字节数组解析方法响应
     * @param data 响应数据
     */
    public void fromByte(byte[] data) throws IllegalArgumentException {
        if (data.length < DATA_LEN) {
            throw new IllegalArgumentException("invalid response data:" + new String(data));
        }
        version = data[0];
        method = (char)data[1];
    }
}
