/*
 * Base for listeners that receive message packets on a connection. It holds a CommHandle and a
 * non-zero char command handle, each set by a package-level setter that rejects null or 0.
 * Subclasses implement processMessage, handleTimeout and addTimeoutPacket. Once both fields are
 * set, a subclass can send a new timeout to the handle's message dispatcher through
 * refreshTimeoutValue, or call notifyFinish to cancel the pending asynchronous command.
 * notifyFinish resets both fields, so later calls to either method only log warnings until the
 * setters run again.
 */
package com.huawei.communicate.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>Description: 该类是用户接收MSGpacket包的基类 ,用户接收包的类可以继承该类即可使用CommHandle的send方法.</p>
 * <p>Remarks: 一般继承AppAidedMsgSyncReceiver或者AppAidedMsgReceiver使用. 关于这两个类应该如何使用，
 * 请参见对应的类说明.</p> */
public abstract class AppAidedMsgListener implements MSGListener {
    /** 日志 */
    private static Logger logger = LoggerFactory.getLogger(AppAidedMsgListener.class);

    /** 命令句柄的无效值 */
    private static final int INVALID_CMD_HANDLE = 0;

    /** 不等待，用于refreshTimeOut */
    static final int WAIT_NO_TIME = -1;

    /** 当前时刻，用于refreshTime方法 */
    static final int WAIT_CURRENT_TIME = 0;

    /** 通讯服务 */
    private CommHandle comm = null;

    /** 命令句柄 */
    private char cmdHandle = INVALID_CMD_HANDLE;

    /** 构造函数 */
    public AppAidedMsgListener() {
    }

    /** 设置命令句柄.
     * 
     * @param cmdHandle char类型的命令句柄 */
    final void setCmdHandle(char cmdHandle) {
        // Zero is the reserved 'unbound' value, so accepting it would make notifyFinish and
        // refreshTimeoutValue treat the listener as not yet set up.
        if (cmdHandle == INVALID_CMD_HANDLE) {
            throw new IllegalArgumentException("AppAidedMsgListener setCmdHandle failed: cmdHandle is 0");
        }
        this.cmdHandle = cmdHandle;
    }

    /** 设置通讯服务.
     * 
     * @param comm 通讯服务 */
    final void setCommHandle(CommHandle comm) {
        if (comm == null) {
            throw new IllegalArgumentException("AppAidedMsgListener setCommHandle failed: comm is null");
        }
        this.comm = comm;
    }

    /** 消息处理完成后调用.用户在接收处理完complete之后的消息时，可在自定义类中直接调用该方法，使阻塞线程同步，无需用户再处理同步阻塞问题. <p>Remarks:
     * 该方法会设置成员变量默认值,最好不要重新调用,否则再也无法想服务端发送消息 */
    protected final void notifyFinish() {
        // Each missing field is logged separately, so the warning shows which of the two setters
        // was not called.
        if (comm == null || cmdHandle == INVALID_CMD_HANDLE) {
            if (comm == null) {
                logger.warn("AppAidedMsgListener notifyFinish failed: comm is null.");
            }

            if (cmdHandle == INVALID_CMD_HANDLE) {
                logger.warn("AppAidedMsgListener notifyFinish failed: cmdHandle is 0.");
            }
        } else {
            // The command handle is passed to the CommHandle's cancelAsyncMessage; the cast in the
            // log line prints it as a number rather than as a char.
            comm.cancelAsyncMessage(cmdHandle);
            logger.info("The command is processed finish! cmdHandle=" + (int)cmdHandle);
        }

        // The reset runs on both branches, so a second call finds the fields already cleared and
        // only logs warnings.
        comm = null;
        cmdHandle = INVALID_CMD_HANDLE;
    }

    /** 刷新超时时间,分为三种情况,取正常值,-1不再等待,0当前时刻.
     * 
     * @param newValue 新的超时时间 */
    protected final void refreshTimeoutValue(int newValue) {
        if (comm == null || cmdHandle == INVALID_CMD_HANDLE) {
            if (comm == null) {
                logger.warn("AppAidedMsgListener refreshTimeoutValue failed: comm is null.");
            }

            if (cmdHandle == INVALID_CMD_HANDLE) {
                logger.warn("AppAidedMsgListener refreshTimeoutValue failed: cmdHandle is 0.");
            }
        } else {
            // The value is passed unchecked, together with the command handle, to the dispatcher
            // held by the CommHandle, so -1, 0 and positive values all reach it unchanged.
            comm.getMsgDispatcher().refreshTimeoutValue(newValue, cmdHandle);
        }
    }

    /** 同步方法.用户请不要使用 */
    public final void timeout(int cmdCode, Character cmdHandle) {
    }

    /** 业务代码的具体处理逻辑.
     * 
     * @param msg 消息
     * @return true:标识该方法已经处理完成 false:标识该方法没有处理完成 */
    protected abstract boolean processMessage(MSGPacketExt msg);

    /** 接收超时后需要处理的具体逻辑.
     * 
     * @return -1不再等待 0继续等待 >0则重新设置超时时间为新的值 */
    protected abstract int handleTimeout();

    /** 往缓存中添加一个超时消息. */
    protected abstract void addTimeoutPacket();

}
