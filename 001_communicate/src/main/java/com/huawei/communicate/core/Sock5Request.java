/*
 * Encodes a SOCKS5 CONNECT request for an IPv4 target as a fixed 10-byte message and decodes the
 * header of the same-sized reply. The constructor presets version 5, command 1 (CONNECT), reserved
 * 0 and address type 1 (IPv4); callers set remoteIp and port before toByte. fromByte reads only
 * the four header bytes, so the reply status lands in command for comparison with
 * SOCK5_CONNECT_SUCCESS.
 */
package com.huawei.communicate.core;

import java.util.StringTokenizer;

/**
 * sock5请求.
 */
class Sock5Request {
    
    /**
     * 数据长度
     */
    public static final int DATA_LEN = 10;
    /**
     * 版本.
     */
    public byte version;

    /**
     * 命令.
     */
    public byte command;

    /**
     * 保留字节 设置为0 
     */
    public byte reserved;

    /**
     * 地址类型.
     */
    public byte atype;

    /**
     * IP地址.
     */
    public String remoteIp = null;

    /**
     * 远程端口号.
     */
    public short port;

    /**
     * sock5连接成功标志.
     */
    public static final int SOCK5_CONNECT_SUCCESS = 0x00;
    
    /**
     * IP长度.
     */
    private static final int IP_LEN = 4;
    
    /**
     * 构造方法.
     */
    Sock5Request() {
        version = 5;
        command = 1;
        reserved = 0;
        atype = 1;
    }
    
    /**
     * 转化为字节数组.
     * @return 字节数组 字节数组
     */
    public byte[] toByte() throws IllegalArgumentException {
        byte[] data = new byte[DATA_LEN];
        data[0] = version;
        data[1] = command;
        data[2] = reserved;
        data[3] = atype;
        
        // IP地址
        byte[] ip;
        ip = iptoByte(remoteIp);
        // IP_LEN doubles as the offset: the four address bytes fill positions 4 to 7, right after
        // the four header bytes.
        System.arraycopy(ip, 0, data, IP_LEN, IP_LEN);
        
        // 端口
        byte[] port_d;
        // The port is cast to char so its 16 bits pass through CommUtil.charToBytes, and the two
        // resulting bytes fill positions 8 and 9.
        port_d = CommUtil.charToBytes((char)port);
        System.arraycopy(port_d, 0, data, IP_LEN * 2, 2);
        
        return data;
    }
    
    /**
     * ip转化为字节数组.
     * @param IP 点分十进制的IPv4地址
     * @return 字节数组
     */
    public byte[] iptoByte(String IP) throws IllegalArgumentException {
        byte[] bytes = new byte[IP_LEN];
        int i = 0;
        StringTokenizer strToken = new StringTokenizer(IP, ".");
        
        // Anything other than four dot-separated parts is rejected before parsing; for example
        // "10.0.0" gives three tokens and throws.
        if (strToken.countTokens() != IP_LEN) {
            throw new IllegalArgumentException("Invalid IP address:" + IP);
        }
        
        while (strToken.hasMoreTokens()) {
            // Parsing as short lets parts from 128 to 255 fit before they become one unsigned
            // byte; a non-numeric part throws NumberFormatException, itself an
            // IllegalArgumentException.
            short value = (short)Short.parseShort((String)strToken.nextElement());
            bytes[i] = CommUtil.charToUnsignedByte((char)value);
            i++;
        }
        
        return bytes;
    }
    
    /**
     * 从字节数组解析请求头.
     * @param data data
     */
    public void fromByte(byte[] data) throws IllegalArgumentException {
        // The full 10-byte length is required even though only the first four bytes are read.
        if (data.length < DATA_LEN) {
            throw new IllegalArgumentException("invalid response data: " + new String(data));
        }
        
         version = data[0];
         command = data[1];
         reserved = data[2];
         atype = data[3];
    }
}
