/*
 * Asynchronous receiver that queues incoming packets and handles them on its own thread, which
 * starts as soon as the object is constructed. receiveMessage and addTimeoutPacket append to the
 * shared list while holding its monitor, then notify. run takes items from the head and passes
 * each to processPacket, which calls the subclass's processMessage for a packet or handleTimeout
 * for the timeout marker. When either reports completion, run calls notifyFinish and then close,
 * which stops the loop. On exit the buffer is cleared and set to null, so later enqueues are
 * ignored.
 */
package com.huawei.communicate.core;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>Description: 应用程序的辅助接收器,用于处理由CommHandle建立链接,异步发送的消息接收和处理.</p>
 * 用户使用异步发送时可以使用该类. */
public abstract class AppAidedMsgReceiver extends AppAidedMsgListener implements Runnable {
    /** 日志 */
    private static Logger logger = LoggerFactory.getLogger(AppAidedMsgReceiver.class);

    /** 当前线程 */
    private Thread thread = null;

    /** 消息缓冲区 */
    private List buf = new ArrayList();

    /** 标志位 */
    private volatile boolean running = true;

    /** 构造函数,启动接收线程. */
    public AppAidedMsgReceiver() {
        // Every instance starts its own thread, and that thread keeps waiting until close is
        // called, processing completes or the thread is interrupted.
        thread = new Thread(this,
            "AppAidedMsgReceiver");
        thread.start();
    }

    /**
     * 线程启动.
     */
    public final void run() {
        Object packet = null;

        try {
            while (running) {
                synchronized (buf) {
                    if (buf.isEmpty()) {
                        // close() clears the list before notifying, so waking up to an empty list
                        // is taken as the signal to stop.
                        buf.wait();

                        if (buf.isEmpty()) {
                            break;
                        }
                    }

                    // Items are removed from the front, so packets and timeout markers are handled
                    // in the order they were queued.
                    packet = buf.remove(0);
                }

                // The packet is processed outside the lock, so receiveMessage can keep queueing
                // while the subclass works.
                if (processPacket(packet)) {
                    notifyFinish();
                    close();
                }
            }
        } catch (InterruptedException exp) {
            logger.error(getClass().getName() + " is interrupted.", exp);
        }
        // Setting buf to null makes receiveMessage and addTimeoutPacket ignore any input that
        // arrives after the thread has ended.
        if (null != buf) {
            buf.clear();
            buf = null;
        }
    }

    /** 用于没有与Handle建立链接的调用,关闭消息辅助接收器. */
    public final void close() {
        // Clearing the flag first stops the loop even when the thread is between items rather than
        // waiting.
        running = false;

        if (buf != null) {
            synchronized (buf) {
                buf.clear();
                // Notifying after the clear wakes a waiting run() with an empty list, which run()
                // treats as the stop signal.
                buf.notifyAll();
            }
        }
        thread.interrupt();
        thread = null;
        logger.info("AppAidedMsgReceiver thread closed: " + this + "\n");
    }

    /** 将收到的消息,放入缓冲区,供线程处理.
     * 
     * @param msg 通信消息
     * @return boolean 是否丢弃该消息 */
    public final boolean receiveMessage(MSGPacketExt msg) {
        // Only a null message, or a receiver whose thread has already ended, counts as discarded;
        // packets that fail validation still return false.
        if (msg == null || buf == null) {
            logger.info("AppAidedMsgReceiver.receiveMessage, msg or buf is null");
            return true;
        }

        CommHandle.logTrace("AppAidedMsgReceiver.receiveMessage", msg);

        // 验证消息有效性,只过滤可用的消息
        if (isValidPacket(msg) || isDispatchInvalidPacket()) {
            // A packet is queued when it passes validation, or when a subclass overrides
            // isDispatchInvalidPacket to return true.
            synchronized (buf) {
                buf.add(msg);
                buf.notifyAll();
            }
        }
        return false;
    }

    /** 验证消息是否有效.
     * 
     * @param msg 通信消息
     * @return true: 有效的消息 false: 无效的消息 */
    private boolean isValidPacket(MSGPacketExt msg) {
        int result = CommUtil.checkValidPacket(msg);
        // Integer.MIN_VALUE from CommUtil.checkValidPacket is the only result treated as valid;
        // any other value marks the packet as invalid.
        if (result == Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    /** 往缓存中添加一个超时消息. */
    protected final void addTimeoutPacket() {
        if (buf != null) {
            synchronized (buf) {
                // TimeoutPacket.FLAG is a shared marker object that processPacket recognises by
                // identity; it is not a real message.
                buf.add(TimeoutPacket.FLAG);
                buf.notifyAll();
            }
        }
    }

    /** 处理消息.
     * 
     * @param packet 消息体
     * @return boolean 是否处理完成 */
    private boolean processPacket(Object packet) {
        // 如果是消息,则分发消息
        if (packet instanceof MSGPacketExt) {
            MSGPacketExt msgPacket = (MSGPacketExt)packet;

            CommHandle.logTrace("AppAidedMsgReceiver processMessage in: ", msgPacket);

            // 用户自定义业务处理,不需要处理异常,由用户自己捕获
            boolean isProcessFinish = processMessage(msgPacket);

            CommHandle.logTrace("AppAidedMsgReceiver processMessage out: isProcessFinish = "
                + isProcessFinish, msgPacket);

            // A false result leaves the thread waiting for further packets.
            if (isProcessFinish) {
                return true;
            }
        }
        // 如果是超时,则分发超时信息
        else if (packet == TimeoutPacket.FLAG) {
            // 调用超时方法处理超时
            logger.info("AppAidedMsgReceiver handleTimeout in");

            // Example: a result of -1 ends processing, 0 keeps waiting with the current timeout,
            // and 30 asks the dispatcher to use 30 as the new timeout.
            int result = handleTimeout();

            logger.info("AppAidedMsgReceiver.handleTimeout out: result = " + result);

            // 如果无需等待子线程,则返回并关闭线程
            if (result < 0) {
                return true;
            }
            // 如果继续等待
            else if (result > 0) {
                // 重新设置超时
                refreshTimeoutValue(result);
            }
            // 否则直接继续等待即可
        }

        // Any other object in the queue is ignored, and the thread keeps running.
        return false;
    }

    /** 是否处理非法数据包.
     * 
     * @return true 是 false 否 */
    protected boolean isDispatchInvalidPacket() {
        return false;
    }
}
