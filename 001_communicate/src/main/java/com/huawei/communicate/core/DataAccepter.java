/*
 * A first-in, first-out hand-off between the thread that receives packets and a consumer.
 * sendToDispatch appends a packet and wakes waiters, and getMessage takes the oldest packet,
 * blocking while the buffer is empty. close empties the buffer and wakes waiters.
 */
package com.huawei.communicate.core;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DataAccepter {
    private static Logger logger = LoggerFactory.getLogger(DataAccepter.class);

    private List recvBuffer = new ArrayList();

    void sendToDispatch(MSGPacketExt packet) {
        CommHandle.logTrace("Receive a msgPacket and add this to recvBuffer.", packet);
        synchronized (recvBuffer) {
            recvBuffer.add(packet);
            recvBuffer.notifyAll();
        }
    }

    public void close() {
        synchronized (recvBuffer) {
            recvBuffer.clear();
            recvBuffer.notifyAll();
        }
    }

    MSGPacketExt getMessage() {
        if (recvBuffer == null) {
            logger.info("<WARNING>DataAccepter.getMessage: recvBuffer is null.");
            return null;
        }

        try {
            synchronized (recvBuffer) {
                if (recvBuffer.isEmpty()) {
                    // Waits only once. If woken while the buffer is still empty, as after close,
                    // or if interrupted, the method returns null, so callers must treat null as no
                    // message.
                    recvBuffer.wait();

                    if (recvBuffer.isEmpty()) {
                        logger.info("DataAccepter recvBuffer.size() is:" + recvBuffer.size());
                        return null;
                    }
                }

                return (MSGPacketExt) recvBuffer.remove(0);
            }
        } catch (Exception e) {
            logger.error("MsgDispatcher is interrupted!", e);
            return null;
        }
    }
}
