/*
 * Holds the SOCKS5 client greeting and serializes it as two header bytes plus nmethods method
 * bytes. The defaults give {0x05, 0x01, 0x00}: version 5 offering one method, 0x00.
 */
package com.huawei.communicate.impl.core;

public class Sock5MethodRequest {
    private static final int MAX_METHODS_NUM = 255;
    private static final int HEAD_LEN = 2;
    public byte version;
    public byte nmethods;
    public byte[] methods = new byte[MAX_METHODS_NUM];

    public Sock5MethodRequest() {
        version = 0x05;
        nmethods = 0x01;
        methods[0] = 0x00;
    }

    public byte[] toByte() {
        byte[] data = new byte[getByteLength()];
        data[0] = version;
        data[1] = nmethods;
        // Only the first nmethods entries of the 255-slot array are copied, right after the two
        // header bytes.
        for (int i = 0; i < nmethods; i++) {
            data[i + HEAD_LEN] = methods[i];
        }
        return data;
    }
    private int getByteLength() {
        return HEAD_LEN + nmethods;
    }
}
