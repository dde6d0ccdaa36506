/*
 * Runs each received packet through a subclass's processMessage on its own thread. receiveMessage,
 * called from another thread, checks the packet, appends it to a list guarded by that list's
 * monitor and wakes run, which takes packets in arrival order and processes them outside the lock.
 * The thread starts in the constructor; close stops the loop and interrupts the wait, after which
 * the list is cleared and set to null and receiveMessage just returns true.
 */
package com.huawei.communicate.core;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步消息接收者.
 *
 */
public abstract class MSGReceiver extends Thread implements MSGListener {
    private static Logger logger = LoggerFactory.getLogger(MSGReceiver.class);

    //使用ArrayList用来缓冲消息包
    private List buf = new ArrayList();

     //有的服务是不断接收服务器的消息的，只有client端直接要求关闭或者服务器端断开后才退出.
    private volatile boolean running = true;

    /**
    * 接收应答消息，放入队列由本线程处理.
    * @param msg MSGPacketExt: 回应消息
    * @return true消息处理完毕, false消息未处理完毕.
    */
    public final boolean receiveMessage(MSGPacketExt msg) {
        // buf is null once run has ended, so late packets are dropped and reported as finished.
        if (msg == null || buf == null) {
            logger.info("MSGReceiver.receiveMessage, msg or buf is null");
            return true;
        }
        //消息入队
        CommHandle.logTrace("MSGReceiver.receiveMessage", msg);
        // Invalid packets are dropped with false unless a subclass makes isDispatchInvalidPacket
        // return true.
        if (!isValidPacket(msg)) {
            if (!isDispatchInvalidPacket()) {
                return false;
            }
        }
        synchronized (buf) {
            buf.add(msg);
            buf.notifyAll();
        }
        // The result reflects only the continuation bit, not whether processMessage has run yet.
        return isFinish(msg);
    }

    /**
     * 判断是否为最后一包：通信标志最高位置位表示还有后续报文.
     * @param msg MSGPacketExt: 回应消息
     * @return boolean true:消息处理完毕, false:消息未处理完毕.
     */
    protected boolean isFinish(MSGPacketExt msg) {
        // Bit 0x80 of commFlag set means more packets follow, so this one is not the last.
        if((msg.mheader.commFlag & 0x80)!=0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 构造时即启动线程.
     */
    public MSGReceiver() {
        start();
    }

    /**
     * 对进队列的消息进行提取，并执行.
     */
    public final void run() {
        try {
            MSGPacketExt msg = null;
            while (running) {
                msg = null;
                synchronized (buf) {
                    if (buf.isEmpty()) {
                        buf.wait();
                        // 在唤醒前被关闭了.
                        if (buf.isEmpty()) {
                            break;
                        }
                    }
                    msg = (MSGPacketExt) buf.remove(0);
                }
                CommHandle.logTrace("MSGReceiver processMessage in: ", msg);
                // Processing runs after the lock is released, so receiveMessage can keep queuing
                // meanwhile.
                processMessage(msg);
                CommHandle.logTrace("MSGReceiver processMessage out:", msg);
            }
        } catch (InterruptedException exp) {
            logger.error(getClass().getName() + " is interrupted.", exp);
        }
        buf.clear();
        buf = null;
    }

    /**
     * 关闭线程.
     * 如果某线程发送Interrupt异常，
     * 它并不会真正中断或停止，只是会将该线程的中断状态置为true
     */
    public final void close() {
        running = false;
        // interrupt wakes a thread blocked in buf.wait, which would otherwise not see running
        // change.
        interrupt();
    }

    //判断报文是不是有效的报文
    private boolean isValidPacket(MSGPacketExt msg) {
        // checkValidPacket signals a valid packet by returning Integer.MIN_VALUE.
        int result = CommUtil.checkValidPacket(msg);
        if (result == Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * 对进队列的消息进行处理.
     * @param msg MSGPacketExt.
     */
    protected abstract void processMessage(MSGPacketExt msg);

    /**
     * 是否分发无效报文给消息处理对象去处理. <br>
     * 如果是，返回true
     * @return boolean
     */
    protected boolean isDispatchInvalidPacket() {
        return false;
    }
}
