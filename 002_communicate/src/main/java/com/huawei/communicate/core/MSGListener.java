package com.huawei.communicate.core;

/**
 * 同步命令的监听器
 *
 */
public interface MSGListener {
    /**
     * 接收命令回应消息.
     * @param msg MSGPacketExt: 回应消息
     * @return true消息处理完成（之后应该删除此Listener），false消息未处理完成
     */
    boolean receiveMessage(MSGPacketExt msg);

    /**
     * 超时.
     * @param cmdCode int: Command的命令号
     * @param cmdHandle Character: Command的命令句柄
     */
    void timeout(int cmdCode, Character cmdHandle);
}
