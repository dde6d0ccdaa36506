package com.huawei.communicate.core;

/**
 * 超时Packet.
 */
public final class TimeoutPacket {
    /**
     * 标志.
     */
    public static final TimeoutPacket FLAG = new TimeoutPacket();

    /**
     * 私有构造方法.
     */
    private TimeoutPacket() {
    }
    
}
