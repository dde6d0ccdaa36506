/*
 * Private constructor makes FLAG the only instance, a marker signalling message timeout.
 */
package com.huawei.communicate.impl.core;

/**
 * 消息超时，超时消息通知类
 */
public final class TimeoutPacket {

    public static final TimeoutPacket FLAG = new TimeoutPacket();
    
    private TimeoutPacket() {
    }
}
