/*
 * Collects the packets of one reply for threads waiting on this object's monitor. receiveMessage
 * stores valid packets, and notifyReceiver sets flag and wakes waiters on the final packet (0), an
 * invalid packet (the check result), a timeout (-1), reset (1) or cancel (3). Stored packets are
 * read back through getResult or getResults.
 */
package com.huawei.communicate.core;

import java.util.List;
import java.util.Vector;

/** 同步数据包接收器 接收方式为数据返回后不经过线程由用户线程处理结果 */
public class MSGSyncReceiver implements MSGListener {
    protected List<MSGPacketExt> m_packets = new Vector<MSGPacketExt>();

    private int flag = 1;

    /**
     * 功能简述: 消息收发处理
     * @return boolean 
     */
    public boolean receiveMessage(MSGPacketExt msg) {
        // An invalid packet is not stored; the flag takes the check result and true is returned,
        // as for a final packet.
        if (!isValidPacket(msg)) {
            return true;
        }

        m_packets.add(msg);
        if (isFinish(msg)) {
            notifyReceiver(0);
            return true;
        }

        // False while bit 0x80 is set, since more packets of this reply follow.
        return false;
    }

    /**
     * 功能简述: 判断是否是最后一包
     * @return boolean 
     */
    protected boolean isFinish(MSGPacketExt msg) {
        if ((msg.mheader.commFlag & 0x80) != 0) {
            return false;
        }
        return true;
    }

    /**
     * 功能简述: 超时处理
     */
    public final void timeout(int cmdCode, Character cmdHandle) {
        notifyReceiver(-1);
    }

    /**
     * 功能简述: 得到当前命令的消息处理结果 
     * @return MSGPacketExt[] 
     */
    public final MSGPacketExt[] getResults() {
        int size = m_packets.size();
        if (size > 0) {
            MSGPacketExt[] msgs = new MSGPacketExt[size];
            m_packets.toArray(msgs);
            return msgs;
        } else {
            return new MSGPacketExt[0];
        }
    }

    /**
     * 功能简述: 获得收包内容
     * @return MSGPacketExt 
     */
    public final MSGPacketExt getResult() {
        if (!m_packets.isEmpty()) {
            return m_packets.get(0);
        }

        return null;
    }

    /**
     * 功能简述: 重新设置通信数据
     */
    public void reset() {
        notifyReceiver(1);
        m_packets.clear();
    }

    /**
     * 功能简述: 取消处理
     */
    final void cancel() {
        // Acts only when flag is 2; in any other state nothing changes.
        if (flag != 2) {
            return;
        }

        notifyReceiver(3);
        m_packets.clear();
    }

    /**
     * 功能简述: 通知
     * 功能详细描述: 包接收成功+超时+无效包
     */
    protected synchronized void notifyReceiver(int flag) {
        this.flag = flag;
        notifyAll();
    }

    /** 功能简述: 校验是否是有效包
     * @param msg
     * @return boolean 
     */
    protected boolean isValidPacket(MSGPacketExt msg) {
        int result = CommUtil.checkValidPacket(msg);
        if (result == Integer.MIN_VALUE) {
            return true;
        }

        notifyReceiver(result);
        return false;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
