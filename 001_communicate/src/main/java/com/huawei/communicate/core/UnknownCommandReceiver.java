package com.huawei.communicate.core;

import com.huawei.communicate.proxy.MSGHeadBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 未知命令监听器。处理未知命令的返回。
 */
public class UnknownCommandReceiver implements MSGListener {
    
    /**
     * 日志打印类.
     */
    private static Logger logger = LoggerFactory.getLogger(UnknownCommandReceiver.class);
    
    private CommHandle commHandle;
    
    public UnknownCommandReceiver(CommHandle commHandle) {
        this.commHandle = commHandle;
    }
    
    public boolean receiveMessage(MSGPacketExt msg) {
        logger.info("receive a unknow msg: \n\r" + msg.mheader);
        MSGHead msgHead = MSGHeadBuilder.convertToResoponseMSGHead(msg.mheader);
        // 未知命令错误码
        msgHead.errCode = '\u0004';
        try {
            commHandle.sendAsyncMessage(msgHead, null, null);
        } catch (Exception e) {
            logger.error("Send Message Fail.", e);
        }
        return false;
    }
    
    public void timeout(int cmdCode, Character cmdHandle) {

    }
}
