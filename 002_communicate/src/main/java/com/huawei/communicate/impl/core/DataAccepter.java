/*
 * Passes received packets to a consumer thread through a FIFO list guarded by the list's own
 * monitor. sendToDispatch appends a packet and wakes waiters, and getMessage blocks until a packet
 * is available and removes it. close empties the list and wakes waiters so that a blocked
 * getMessage returns null.
 */
package com.huawei.communicate.impl.core;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.MSGPacketExt;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DataAccepter {
	private static final Logger LOGGER = LoggerFactory.getLogger(DataAccepter.class);

    private final List<MSGPacketExt> recvBuffer = new ArrayList<MSGPacketExt>();

    void sendToDispatch(MSGPacketExt packet)
    {
    	CommHandle.logTrace("DataAccepter|sendToDispatch()|Receive a msgPacket and add this to recvBuffer.",
    						packet);
    	
        synchronized (this.recvBuffer)
        {
            recvBuffer.add(packet);
            recvBuffer.notifyAll();
        }
    }

    public void close()
    {
        synchronized (recvBuffer)
        {
            recvBuffer.clear();
            recvBuffer.notifyAll();
        }
    }

    /**
     * Returns null when woken with nothing queued, as after close, or when the wait is
     * interrupted, so callers can treat null as the signal to stop.
     */
    MSGPacketExt getMessage()
    {
        synchronized (this.recvBuffer)
        {
            try
            {
                while (true)
                {
                    if (!recvBuffer.isEmpty())
                    {
                        MSGPacketExt packet = recvBuffer.remove(0);

                        return packet;
                    }
                    else
                    {
                        recvBuffer.wait();// 休眠线程.
                        if (recvBuffer.isEmpty())
                        {
                            LOGGER.info("DataAccepter recvBuffer.size() is:{}",recvBuffer.size());
                            return null;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.error("MsgDispatcher is interrupted!", e);
                return null;
            }
        }
    }

}
