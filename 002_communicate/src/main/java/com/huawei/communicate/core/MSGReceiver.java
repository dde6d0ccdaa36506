/*
 * Queues incoming packets and handles them on its own thread: receiveMessage appends to buf and
 * wakes the run loop, which takes packets in arrival order and hands each to processMessage. The
 * thread starts in the constructor, and close stops the loop by clearing running and interrupting
 * the wait.
 */
package com.huawei.communicate.core;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步数据包接收器 接收到的数据包由本线程处理
 */
public abstract class MSGReceiver extends Thread implements MSGListener {
    private static Logger logger = LoggerFactory.getLogger(MSGReceiver.class);

    private List<MSGPacketExt> buf = new ArrayList<MSGPacketExt>();

    private volatile boolean running = true;

    /**
     * 功能简述: 消息收发处理
     * @return boolean 
     */
    @Override
    public final boolean receiveMessage(MSGPacketExt msg) {
        // After run ends buf is null, so late packets are logged and reported as finished.
        if ((msg == null) || (buf == null)) {
            logger.info("MSGReceiver.receiveMessage, msg or buf is null");
            return true;
        }

        CommHandle.logTrace("MSGReceiver.receiveMessage", msg);

        // An invalid packet is dropped and reported as not finished unless a subclass returns true
        // from isDispatchInvalidPacket.
        if (!isValidPacket(msg) && !isDispatchInvalidPacket()) {
            return false;
        }

        synchronized (buf) {
            buf.add(msg);
            buf.notifyAll();
        }

        return isFinish(msg);
    }

    /**
     * 功能简述: 判断是否是最后一包
     * @return boolean 
     */
    protected boolean isFinish(MSGPacketExt msg) {
        // Bit 0x80 of commFlag marks that more packets follow: commFlag 0x81 gives false, 0x01
        // gives true.
        if ((msg.mheader.commFlag & 0x80) != 0) {
            return false;
        }
        return true;
    }

    /**
     * 功能简述: 构造函数
     */
    public MSGReceiver() {
        startThread();
    }

    /**
     * 功能简述: 线程启动
     */
    private void startThread() {
        start();
    }

    /**
     * 功能简述: 线程处理
     */
    public final void run() {
        while (running) {
            try {
                MSGPacketExt msg = null;
                synchronized (buf) {
                    if (buf.isEmpty()) {
                        // A wake-up with nothing queued ends the loop; the interrupt from close
                        // makes wait throw, the exception is logged, and the loop ends once
                        // running reads false.
                        buf.wait();
                        if (buf.isEmpty()) {
                            break;
                        }
                    }
                    msg = buf.remove(0);
                }
                CommHandle.logTrace("MSGReceiver processMessage in: ", msg);
                processMessage(msg);
                CommHandle.logTrace("MSGReceiver processMessage out:", msg);
            } catch (Exception exp) {
                logger.error(getClass().getName() + " is exception.", exp);
            }
        }

        buf.clear();
        buf = null;
    }

    /**
     * 功能简述: 关闭处理
     * 功能详细描述: 停止线程+中断
     */
    public final void close() {
        running = false;
        interrupt();
    }

    /**
     * 功能简述: 校验处理
     * @return boolean 
     */
    private boolean isValidPacket(MSGPacketExt msg) {
        int result = CommUtil.checkValidPacket(msg);
        // CommUtil.checkValidPacket returns Integer.MIN_VALUE for a valid packet; any other value
        // means invalid.
        if (result == Integer.MIN_VALUE) {
            return true;
        }

        return false;
    }

    /**
     * 功能简述: 消息处理抽象
     */
    protected abstract void processMessage(MSGPacketExt msg);

    /**
     * 功能简述: 判断为非有效包是否再进行处理
     * 功能详细描述: 由实际类重载
     * @return boolean 
     */
    protected boolean isDispatchInvalidPacket() {
        return false;
    }
}
