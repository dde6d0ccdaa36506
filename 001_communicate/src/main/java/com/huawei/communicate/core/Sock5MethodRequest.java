/*
 * Builds the SOCKS5 method-selection greeting: version, method count, then that many method codes.
 * The constructor presets version 5 with one method, 0 (no authentication), and toByte emits only
 * the first nmethods entries.
 */
package com.huawei.communicate.core;

/**
 * sock5方法请求.
 */
public class Sock5MethodRequest {
    private static final int MAX_METHODS_NUM = 255;
    
    private static final int HEAD_LEN = 2;
    
    /**
     * 版本.
     */
    public byte version;

    /**
     * 支持的方法数
     */
    public byte nmethods;

    /**
     * 支持的方法列表 
     */
    public byte[] methods = new byte[MAX_METHODS_NUM];
    
    /**
     * 构造方法.
     */
    public Sock5MethodRequest() {
        version = 5;
        
        // 无需认证模式
        nmethods = 1;
        methods[0] = 0;
    }
    
    /**
     * 转化为字节数组.
     * @return 字节数组 转化为sock5字节格式
     */
    public byte[] toByte() { 
        byte[] data = new byte[getByteLength()];
        data[0] = version;
        data[1] = nmethods;
        
        // 支持的方法
        for (int i = 0; i < nmethods; i++) {
            // Methods start after the two header bytes; with the defaults data is {5, 1, 0}.
            data[i + HEAD_LEN] = methods[i];
        }
        
        return data;
    }

    /**
     * 返回字节数组的长度.
     * @return 字节数组长度
     */
    private int getByteLength() {
        return HEAD_LEN + nmethods;
    }

}
