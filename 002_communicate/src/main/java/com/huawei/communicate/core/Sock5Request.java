/*
 * Builds the 10-byte SOCKS5 request that connects to an IPv4 address and reads the start of the
 * 10-byte reply. toByte lays out version 5, command 1 (CONNECT), reserved 0 and address type 1,
 * then four address bytes and two port bytes; fromByte keeps only the first four reply bytes.
 */
package com.huawei.communicate.core;

import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

class Sock5Request {
    public static final int SOCK5_CONNECT_SUCCESS = 0;
    private static final int IP_LEN = 4;
    /* 10 bytes response data */
    public static final int DATA_LEN = 10;

    public byte version; // SOCKS version number: 1 byte
    public byte command; // 命令: 1 byte ; CONNECT=1 ; BIND = 2 ; UDP ASSOCIATE = 3
    public byte reserved; // 保留位: 1 byte
    public byte atype; // 地址类型: 1 byte ; IP V4 = 1 ; DOMAINNAME = 3 ; IP V6 = 4
    public String remoteIp = null; // 远程服务器地址: ip字符串
    public short port; // 端口号: 2 bytes

    /**
     * 功能简述: 构造函数
     */
    Sock5Request() {
        version = 5;
        command = 1;
        reserved = 0;
        atype = 1;
    }

    /**
     * 功能简述: 转成字节数组
     * @return byte[] 
     */
    protected byte[] toByte() throws IllegalArgumentException {
        byte[] data = new byte[DATA_LEN];
        data[0] = version;
        data[1] = command;
        data[2] = reserved;
        data[3] = atype;
        // remoteIp must be set first; an address that does not split into four dot-separated parts
        // throws.
        byte[] bytes = iptoByte(remoteIp);
        System.arraycopy(bytes, 0, data, 4, IP_LEN);

        // Casting the short to char keeps all 16 bits, so a port above 32767, stored as a negative
        // short, reaches CommUtil.charToBytes with its original value.
        bytes = CommUtil.charToBytes((char) port);
        System.arraycopy(bytes, 0, data, 8, 2);

        return data;
    }

    /**
     * 功能简述: 将IP字符串转为字节数组
     * param ip: 转换的IP字符串
     * return 转换的字节数组
     */
    protected byte[] iptoByte(String ip) throws IllegalArgumentException {
        byte[] bytes = new byte[IP_LEN];

        StringTokenizer strToken = new StringTokenizer(ip, ".");
        if (strToken.countTokens() != 4) {
            throw new IllegalArgumentException("Invalid IP address:" + ip);
        }
        int i = 0;
        while (strToken.hasMoreTokens()) {
            short value = Short.parseShort((String) strToken.nextElement());
            bytes[i] = CommUtil.charToUnsignedByte((char) value);
            i++;
        }

        return bytes;
    }

    protected void fromByte(byte[] data) throws IllegalArgumentException {
        if (data.length < DATA_LEN) {
            throw new IllegalArgumentException("invalid response data: "
                    + new String(data, StandardCharsets.UTF_8));
        }

        version = data[0];
        // In a SOCKS5 reply this second byte is the reply code, so command holds it after parsing.
        command = data[1];
        reserved = data[2];
        atype = data[3];

        // 其余参数无用
    }
}
