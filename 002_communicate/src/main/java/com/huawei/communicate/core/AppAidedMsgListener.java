/*
 * Listener base that keeps a CommHandle and a nonzero command handle so a subclass can end or
 * extend an asynchronous exchange itself. setCommHandle and setCmdHandle must both run first;
 * notifyFinish cancels the message through the handle and then clears both fields, so a second
 * call only logs warnings. refreshTimeoutValue passes a new timeout to the dispatcher without
 * clearing state.
 */
package com.huawei.communicate.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppAidedMsgListener implements MSGListener
{
    private static Logger logger = LoggerFactory.getLogger(AppAidedMsgListener.class);

    /**
     * A command handle of 0 marks the unset state, so setCmdHandle rejects it and both helper
     * methods treat it as not ready.
     */
    private final static int INVALID_CMD_HANDLE = 0;
    public final static int WAIT_NO_TIME = -1;
    public final static int WAIT_CURRENT_TIME = 0;

    private CommHandle comm = null;
    private char cmdHandle = INVALID_CMD_HANDLE;

    public final void setCommHandle(CommHandle comm) {
        if (comm == null) {
            throw new IllegalArgumentException(
                    "AppAidedMsgListener setCommHandle failed: comm is null");
        }
        this.comm = comm;
    }

    public final void setCmdHandle(char cmdHandle) {
        if (cmdHandle == INVALID_CMD_HANDLE) {
            throw new IllegalArgumentException(
                    "AppAidedMsgListener setCmdHandle failed: cmdHandle is 0");
        }
        this.cmdHandle = cmdHandle;
    }

    protected abstract boolean processMessage(MSGPacketExt msgPacketExt);

    /**
     * Final and empty, so subclasses cannot override this callback.
     */
    public final void timeout(int cmdCode, Character cmdHandle) {
    }

    protected final void notifyFinish() {
        if (comm != null && cmdHandle != INVALID_CMD_HANDLE) {
            comm.cancelAsyncMessage(cmdHandle);
            logger.info("The command is processed finish! cmdHandle=" + (int) cmdHandle);
        } else {
            if (comm == null) {
                logger.warn("AppAidedMsgListener notifyFinish failed: comm is null.");
            }
            if (cmdHandle == INVALID_CMD_HANDLE) {
                logger.warn("AppAidedMsgListener notifyFinish failed: cmdHandle is 0.");
            }
        }
        // State is reset even when the cancel was skipped, so the listener must be given both
        // handles again before reuse.
        comm = null;
        cmdHandle = INVALID_CMD_HANDLE;
    }

    protected final void refreshTimeoutValue(int newValue) {
        if (comm != null && cmdHandle != INVALID_CMD_HANDLE) {
            comm.getMsgDispatcher().refreshTimeoutValue(newValue, cmdHandle);
        } else {
            if (comm == null) {
                logger.warn("AppAidedMsgListener refreshTimeoutValue failed: comm is null.");
            }
            if (cmdHandle == INVALID_CMD_HANDLE) {
                logger.warn("AppAidedMsgListener refreshTimeoutValue failed: cmdHandle is 0.");
            }
        }
    }

    protected abstract int handleTimeout();

    public abstract void addTimeoutPacket();
}
