package com.huawei.communicate.core;

import java.nio.charset.StandardCharsets;

/**
 * SOCK5 服务器和客户端通信的一些常量的定义
 */
class Sock5MethodResponse {
    public static final int DATA_LEN = 2;
    public static final int METHOD_ERROR = 0xFF;

    public byte version;
    public char method; // 代理方式, 1 byte ; NO AUTHENTICATION REQUIRED = 0 ; USERNAME/PASSWORD
                        // = 2 ; NO ACCEPTABLE METHODS = 0xFF

    /**
     * 功能简述: 从字节数组中构造
     * param bdata 字节数组：数据长度至少为2，否则抛出IllegalArgumentException
     */
    protected void fromByte(byte[] data) throws IllegalArgumentException {
        if (data.length < DATA_LEN) {
            throw new IllegalArgumentException("invalid response data:"
                    + new String(data, StandardCharsets.UTF_8));
        }

        version = data[0];
        method = (char) data[1];
    }
}
