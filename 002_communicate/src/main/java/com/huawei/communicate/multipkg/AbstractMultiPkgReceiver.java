/*
 * Base for listeners of multi-part requests: receiveMessage and timeout are final and do no
 * processing, while subclasses supply checkDataIntegrity and messageReceived and share the
 * commHandle through which the sub-requests are sent.
 */
package com.huawei.communicate.multipkg;

import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGPacketExt;

/**
 * 状态子请求工具包,把状态子请求的抽象化,让用户在隔离层中处理状态子请求
 */
public abstract class AbstractMultiPkgReceiver implements MSGListener {

    /**
     * 请求句柄类,各个状态子请求有共同的句柄
     * 该类中提供了状态子请求发送的类
     */
    protected AbstractMultiPkgCommHandle commHandle;
    
    /**
     * 返回true,并不代表处理完成,而是交由Handle进行完成情况的check
     * @param msgpacketext MSGPacketExt
     * @return boolean
     */
    public final boolean receiveMessage(MSGPacketExt msgpacketext) {
        //不处理
        return true;
    }

    /**
     * Final and empty, so subclasses cannot react to timeouts through this listener.
     */
    public final void timeout(int cmdCode, Character cmdHandle) {
        //没有按超时处理
    }
    
    /**
     * 由用户自定义处理,所有子请求应答都收到后被调用
     */
    protected abstract void messageReceived();
    
    /**
     * 检查子请求响应消息是否完成
     * @return 返回true,表示已经完成；返回false,表示未完成
     */
    protected abstract boolean checkDataIntegrity();
}
