/*
 * Runs a background thread that handles buffered messages in arrival order. Each valid packet goes
 * to the overridable processMessage, and each timeout marker goes to handleTimeout. receiveMessage
 * and addTimeoutPacket append to buf under its own monitor and notify it. run waits on that
 * monitor and reads the entry at index msgProcessed, so handled messages stay in buf for getResult
 * and getResults. The state flag is set through notifyReceiver, which notifies on this object, so
 * threads waiting on the receiver see finish, cancel, reset or validation results.
 */
package com.huawei.communicate.core;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>Description: 该类是同步发送消息时,使用的辅助接收器.</p>
 * <br>该类使用上是异步发送消息,但又包含同步等待 情形如: A-->B:初始消息 B-->A:应答消息(第一阶段) A-->B:继续发送的消息(第二阶段)
 * B-->A:应答消息(第二阶段) 上述请求属于有状态的会话过程.
 * 该类可以方便一些应用程序跟踪异步会话过程.<br>
 * 另外该类与会话的具体逻辑无关,用户可以按照自己的理解进行会话逻辑构建.
 * */
public class AppAidedMsgSyncReceiver extends AppAidedMsgListener implements Runnable {
    /** 日志 */
    private static Logger logger = LoggerFactory.getLogger(AppAidedMsgSyncReceiver.class);

    /** 当前线程 */
    private Thread thread = null;

    /** 消息缓冲区 */
    private List buf = new ArrayList();

    /** 标志位 */
    private volatile boolean running = true;

    /** 标志位,表示状态 */
    private int flag = 1;

    /** 已处理的消息数 */
    private int msgProcessed = 0;

    /** 构造函数,启动接收线程. */
    public AppAidedMsgSyncReceiver() {
        super();
        // The thread starts inside the constructor, so run may already be waiting on buf by the
        // time the constructor returns.
        thread = new Thread(this,
            "AppAidedMsgSyncReceiver");
        thread.start();
    }

    /** 线程启动. */
    public final void run() {
        // 需要处理的报文.
        Object packet = null;

        // 循环接收消息
        try {
            while (running) {
                // 在此同步,从而保证缓冲区buf的线程安全.
                synchronized (buf) {
                    // 在缓冲区还有未处理消息的情况下,
                    // 直接处理即可,不需要睡眠.
                    if (buf.size() <= msgProcessed) {

                        // 在此我们利用wait原语来模拟消息的触发处理.
                        buf.wait();

                        // A wake-up with no new entry, such as close clearing buf and notifying,
                        // ends the loop instead of reading past the end.
                        if (buf.size() <= msgProcessed) {
                            break;
                        }
                    }
                    // 按顺序读取下一条未处理的消息,
                    // 消息保留在缓冲区中供getResults使用.
                    packet = buf.get(msgProcessed);
                }

                // 不需要同步,因为本条语句只会
                // 被一个线程唯一地处理.
                if (processPacket(packet)) {
                    // Both results of processPacket keep the loop going. Only the running flag, an
                    // empty wake-up or an interrupt ends it.
                    continue;
                }
            }
        } catch (InterruptedException exp) {
            logger.error(getClass().getName() + " is interrupted.", exp);
        }
    }

    /** 用于没有与Handle建立链接的调用,关闭消息辅助接收器. */
    public final void close() {
        // running is cleared before buf is emptied and notified. The woken thread then finds size
        // <= msgProcessed and breaks.
        running = false;
        if (buf != null) {
            synchronized (buf) {
                buf.clear();
                buf.notifyAll();
            }
        }

        // The interrupt ends a thread blocked in wait through the InterruptedException path above.
        thread.interrupt();
        thread = null;
        logger.info("AppAidedMsgSyncReceiver thread closed: " + this);
    }

    /** 重置辅助接收器,该方法适合多情形的访问以复用底层线程.作用为重置标志位,清空缓冲区. */
    public void reset() {
        // Flag 1 is the field's initial value, so the receiver returns to its starting state
        // before buf and the index are cleared.
        notifyReceiver(1);
        buf.clear();
        msgProcessed = 0;
        logger.info("AppAidedMsgSyncReceiver is reset: " + this);
    }

    /**
     * 取消当前等待.
     */
    final void cancel() {
        // Cancel only acts while the flag is 2. In any other state it logs and leaves the buffer
        // untouched.
        if (flag != 2) {
            logger.error("AppAidedMsgSyncReceiver cancel failed! flag=" + flag);
            return;
        }
        // Flag 3 marks the cancelled state for waiters.
        notifyReceiver(3);
        buf.clear();
        msgProcessed = 0;

        logger.info("AppAidedMsgSyncReceiver is canceled: " + this);
    }

    /** 接收消息.
     * 
     * @param msg 通信消息
     * @return boolean 是否需要丢弃该消息 */
    public final boolean receiveMessage(MSGPacketExt msg) {
        // A true return tells the caller to drop the message.
        if (msg == null || buf == null) {
            logger.info("AppAidedMsgSyncReceiver.receiveMessage, msg or buf is null");
            return true;
        }

        CommHandle.logTrace("AppAidedMsgSyncReceiver.receiveMessage", msg);

        // 验证消息有效性,只处理可用的消息
        if (isValidPacket(msg)) {
            synchronized (buf) {
                buf.add(msg);
                buf.notifyAll();
            }
        } else {
            // isValidPacket has already stored the check result in the flag and woken any waiters.
            return true;
        }

        return false;
    }

    /** 验证消息是否有效.
     * 
     * @param msg 通信消息
     * @return boolean 是否有效 */
    private boolean isValidPacket(MSGPacketExt msg) {
        // 验证消息有效性,只处理可用的消息
        int result = CommUtil.checkValidPacket(msg);
        // Integer.MIN_VALUE from checkValidPacket means the packet is usable. Any other value
        // becomes the flag.
        if (result == Integer.MIN_VALUE) {
            return true;
        }
        notifyReceiver(result);
        return false;
    }

    /** 处理消息.
     * 
     * @param packet 消息体
     * @return boolean 是否处理完成 */
    private boolean processPacket(Object packet) {
        // 如果是消息,则分发消息
        if (packet instanceof MSGPacketExt) {
            // Only message packets advance msgProcessed. For example, with buf [m0, T] and
            // msgProcessed 1, the timeout branch removes T and leaves the index at 1.
            MSGPacketExt msgPacket = (MSGPacketExt)packet;

            CommHandle.logTrace("AppAidedMsgSyncReceiver processMessage in: ", msgPacket);

            // 用户自定义业务处理,不需要处理异常,由用户自己捕获
            boolean isProcessFinish = processMessage(msgPacket);

            CommHandle.logTrace("AppAidedMsgSyncReceiver processMessage out: isProcessFinish = "
                + isProcessFinish, msgPacket);

            // 此处msgProcessed自增
            msgProcessed++;

            // On finish, trailing unhandled entries past msgProcessed are dropped before waiters
            // are told, so results hold only handled messages.
            if (isProcessFinish) {
                notifyFinish();
                clearTimeoutPacket();

                // 通知等待的线程处理已完成.
                notifyReceiver(WAIT_CURRENT_TIME);
                return true;
            }
        }
        // 如果是超时,则分发超时信息
        else if (packet == TimeoutPacket.FLAG) {
            // The marker is removed rather than counted, so the index already points at the next
            // entry.
            synchronized (buf) {
                buf.remove(msgProcessed);
            }

            // 调用超时方法处理超时
            logger.info("AppAidedMsgSyncReceiver handleTimeout in");

            int result = handleTimeout();

            logger.info("AppAidedMsgSyncReceiver handleTimeout out: result = " + result);

            // 如果无需等待子线程,则返回并关闭线程
            // msgProcessed never change due to continue or exit.
            if (result < 0) {
                notifyFinish();

                // 线程无需阻塞.
                notifyReceiver(WAIT_NO_TIME);
                return true;
            }
            // 如果继续等待
            else if (result > 0) {
                // 重新设置超时
                refreshTimeoutValue(result);
            }
            // 否则直接继续等待即可
        }

        return false;
    }

    /** 设置状态标志位,并唤醒睡眠的线程.
     * 
     * @param flag 标志位 */
    private synchronized void notifyReceiver(int flag) {
        // This locks on this object, not buf, so callers waiting on the receiver are woken
        // separately from the processing thread.
        this.flag = flag;
        notifyAll();
    }

    /** 处理消息,由用户定制消息处理逻辑.默认总是处理结束. */
    protected boolean processMessage(MSGPacketExt msg) {
        // By default the first message finishes the exchange.
        return true;
    }

    /** 接收超时后需要处理的具体逻辑.默认不再等待 */
    protected int handleTimeout() {
        // The returned WAIT_NO_TIME is used as a negative, positive or zero result by
        // processPacket.
        return WAIT_NO_TIME;
    }

    /** 往缓存中添加一个超时消息. */
    protected final void addTimeoutPacket() {
        if (buf != null) {
            synchronized (buf) {
                buf.add(TimeoutPacket.FLAG);
                buf.notifyAll();
            }
        }
    }

    /** 清空超时的消息. */
    private void clearTimeoutPacket() {
        if (buf == null) {
            return;
        }

        int bufSize = buf.size();
        // 删除已处理消息之后剩余的超时消息
        if (msgProcessed < bufSize) {
            synchronized (buf) {
                // Removing from the end keeps earlier indices stable. For example, with size 5 and
                // msgProcessed 3, index 4 is removed, then 3.
                for (int i = bufSize - 1; i >= msgProcessed; i--) {
                    buf.remove(i);
                }
            }
        }
    }

    /** 获取所有的返回结果.
     * 
     * @return 返回结果 */
    public final MSGPacketExt[] getResults() {
        if (buf != null) {
            // Holds both handled and unhandled entries. It returns an empty array when buf is
            // empty.
            int size = buf.size();
            if (size > 0) {
                MSGPacketExt[] msgs = new MSGPacketExt[size];
                buf.toArray(msgs);
                return msgs;
            }
        }
        return new MSGPacketExt[0];
    }

    /** 获取结果.
     * 
     * @return 返回结果 */
    public final MSGPacketExt getResult() {
        if (buf != null) {
            if (!buf.isEmpty()) {
                // The earliest buffered message, which is the first reply received.
                return (MSGPacketExt)buf.get(0);
            }
        }
        return null;
    }

    /** 设置标志位.
     * 
     * @param val 标志位 */
    public void setFlag(int val) {
        // Unlike notifyReceiver, this does not wake any waiting thread.
        flag = val;
    }

    /** 获取标志位.
     * 
     * @return 标志位 */
    public int getFlag() {
        return flag;
    }
}
