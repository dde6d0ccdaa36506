/*
 * Handles messages that no other listener claimed. If a broadcast receiver has been set, the
 * message goes there and nothing else happens. Otherwise, message types 1, 6, 9, 21 and 34 get an
 * asynchronous error reply, and other types are only logged. With tracking enabled, the tracker
 * context is then closed as failed with status 500. Every path returns false.
 */
package com.huawei.communicate.impl.core;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.proxy.MSGHeadBuilder;
import com.huawei.communicate.util.CommonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnknownCommandReceiver implements MSGListener {
    
    private static Logger logger = LoggerFactory.getLogger(UnknownCommandReceiver.class);

    private CommHandle commHandle;

    private MSGListener broadcastMsgReceiver;
    
    private static final int HTTP_ERROR = 500;

    public UnknownCommandReceiver(CommHandle commHandle) {
        this.commHandle = commHandle;
    }

    /**
     * Package-private, so only code in this package can turn on forwarding; once set, error
     * replies stop.
     */
    void setCommonBroadcastMsgReceiver(MSGListener lis){
        broadcastMsgReceiver = lis;
    }
    
    @Override
    public boolean receiveMessage(MSGPacketExt msg) {

        logger.info("receive a unknow msg: {}", msg.mheader);

        // The early return also skips ending the tracker context, leaving that to the broadcast
        // receiver.
        if (broadcastMsgReceiver != null) {
            logger.info("forward message to a common receiver for a retrial: {}", msg.mheader);
            broadcastMsgReceiver.receiveMessage(msg);
            return false;
        }

        switch (msg.mheader.msgType) {

        case 1:
        case 6:
        case 9:
        case 21:
        case 34:
            doErrorMsg(msg);
            break;

        default:
            break;
        }
        
        if (CommonUtil.isMRBTalcEnableTracker()) {
            logger.info("end unknow msg tracker");
            msg.endTrackerContext(false, HTTP_ERROR);
        }

        return false;
    }

    private void doErrorMsg(MSGPacketExt msg) {
        // The reply header is derived from the request header; only the error code and the type
        // are overwritten.
        MSGHead msgHead = MSGHeadBuilder.convertToResoponseMSGHead(msg.mheader);

        msgHead.errCode = 0x0004;
        msgHead.msgType = 27;
        try
        {
            // Sent with no body. A send failure is logged and swallowed, so the tracker step and
            // the return still run.
            commHandle.sendAsyncMessage(msgHead, null, null);
        } catch (Exception e)
        {
            logger.error("Send Message Fail.", e);
        }
        
    }

    /**
     * Timeouts are ignored; this listener takes no action on them.
     */
    @Override
    public void timeout(int cmdCode, Character cmdHandle) {
    }
}
