/*
 * Parses the two-byte reply MDP returns for a registration request into the echoed regType and a
 * result code.
 */
package com.huawei.communicate.core.monitor;

import java.nio.charset.StandardCharsets;

public class RespToRegFrame {

    /**
     * MDP发给NMLD回应帧长度
     */
    public static final int REG_FRAME_LEN = 2;

    /**
     * 注册类型
     */
    public byte regType;

    /**
     * 注册响应结果
     */
    public byte result;

    /**
     * 将网络传的字符数组转化为内存字节
     *
     * @param data 字符数组
     * @throws IllegalArgumentException 长度不正确
     */
    public void fromByte(byte[] data) throws IllegalArgumentException {
        // Bytes past the first two are ignored; a shorter array throws, and its contents are
        // decoded as UTF-8 into the message.
        if (data.length < REG_FRAME_LEN) {
            throw new IllegalArgumentException("invalid length of MSG:" + new String(data, StandardCharsets.UTF_8));
        }

        this.regType = data[0];
        this.result = data[1];
    }
}
