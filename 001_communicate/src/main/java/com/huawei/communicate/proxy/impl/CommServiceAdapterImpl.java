/*
 * Adapts a CommService to ICommServiceAdapter. Timeouts arrive in seconds and are multiplied by
 * 1000 before reaching the delegate, whose own timeout is divided by 1000 when reported. Async
 * send outcomes and exceptions are mapped to int codes. A null head is rejected with a fixed code
 * before any delegation, and listener registration goes through ReceiverUtil.
 */
package com.huawei.communicate.proxy.impl;

import com.huawei.communicate.core.AppAidedMsgSyncReceiver;
import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommService;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGSyncReceiver;
import com.huawei.communicate.proxy.ICommServiceAdapter;
import com.huawei.communicate.util.receive.ILiteReceiver;
import com.huawei.communicate.util.receive.IReceiverReference;
import com.huawei.communicate.util.receive.ReceiverUtil;

import java.io.IOException;

import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommServiceAdapterImpl implements ICommServiceAdapter {
    /**
     * 1秒
     */
    private static final int ONE_SECOND = 1000;

    /**
     * 长度超限错误码
     */
    private static final int MSG_SIZE_OVERFLOW = -1;

    private static Logger logger = LoggerFactory.getLogger(CommServiceAdapterImpl.class);

    private CommService delegate;

    public CommServiceAdapterImpl(CommService delegate) {
        this.delegate = delegate;

    }

    public IReceiverReference addMessageListener(int cmdCode, ILiteReceiver receiver) {
        return ReceiverUtil.addMessageListener(cmdCode, this.delegate, receiver);
    }

    public int getDefaultTimeOut() {
        // Integer division truncates, so a delegate timeout of 2500 reports 2, and any value below
        // 1000 reports 0.
        return this.delegate.getTimeout() / ONE_SECOND;
    }

    public int sendAsyncMessage(MSGHead head, FStruct data, MSGListener listener, int times) {
        if (null == head) {
            logger.error("head is null");
            // This fixed code is returned for a null head in all three send methods, and the
            // delegate is not called.
            return 1107296274;

        }
        try {
            // Seconds become milliseconds here: 30 becomes 30000. The int product wraps for values
            // above 2147483.
            short cmdHandle = this.delegate.sendAsyncMessage(head, data, listener, times * ONE_SECOND);
            // The delegate's short handle -1 means the message was too long and maps to -2; any
            // other handle maps to 0. An FStruException also gives -2 and an IOException gives -3.
            return MSG_SIZE_OVERFLOW != cmdHandle ? 0 : -2;
        } catch (FStruException ex) {
            logger.error("sendAsyncMessage()", ex);
            return -2;
        } catch (IOException ex) {
            logger.error("sendAsyncMessage()", ex);
            return -3;
        }
    }

    public int sendAsyncMessage(MSGHead head, FStruct data, MSGListener listener) {
        return this.sendAsyncMessage(head, data, listener, this.getDefaultTimeOut());
    }

    public int sendMessage(MSGHead head, FStruct data, MSGSyncReceiver recv, int time) {
        if (null == head) {
            logger.error("head is null");

            return 1107296274;
        }

        return this.delegate.sendMessage(head, data, recv, time * ONE_SECOND);
    }

    public int sendMessage(MSGHead head, FStruct data, MSGSyncReceiver recv) {
        // This uses the same truncated seconds as getDefaultTimeOut, then multiplies back, so 2500
        // ms becomes 2000 ms.
        return this.sendMessage(head, data, recv, this.delegate.getTimeout() / ONE_SECOND);
    }

    public int sendMessage(MSGHead msgHead, FStruct request, AppAidedMsgSyncReceiver receiver, int timeOut) {
        if (null == msgHead) {
            logger.error("head is null");
            return 1107296274;
        }

        // The AppAidedMsgSyncReceiver overload only works when the delegate is a CommHandle;
        // otherwise it logs and returns 1 without sending.
        if (this.delegate instanceof CommHandle) {
            return ((CommHandle) this.delegate).sendMessage(msgHead, request, receiver, timeOut * ONE_SECOND);
        }

        logger.error("commService is not a CommHandle");
        return 1;

    }

}
