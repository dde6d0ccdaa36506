/*
 * Accepts incoming packets, rejects those whose header error code is 0x0003 or 0x0004, and queues
 * the rest so a pooled thread can pass them one by one to the subclass's processMessage while the
 * caller's thread returns at once. receiveMessage is the entry point, and processInThreadPool
 * appends to the shared list, starting a dispatcher task only when none is active. dispatchPackets
 * then drains the list in arrival order. The list and the dispatching flag are only read or
 * changed under the list's lock, so at most one dispatcher runs per receiver.
 */
package com.huawei.communicate.util.receive;

import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.util.threadpool.ThreadPool;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Message receiver abstract base class <br>
 * <br>
 * The receiver works in the queue mode and does not affect the callback thread. The callback<br>
 * interface to be implemented is the processMessage interface<br>
 * 
 */
public abstract class AbstractLiteReceiver implements ILiteReceiver
{

    private static Logger logger = LoggerFactory.getLogger(AbstractLiteReceiver.class);

    /**
     * FIFO of packets waiting for processMessage; its own monitor guards both it and the
     * dispatching flag.
     */
    private List<MSGPacketExt> cache = new LinkedList<MSGPacketExt>();

    private Runnable dispatcher = new Runnable()
    {
        public void run()
        {
            dispatchPackets();
        }
    };

    /**
     * True from the moment a dispatcher task is submitted until it finds the list empty.
     */
    private volatile boolean dispatching = false;

    private void processInThreadPool(MSGPacketExt packet)
    {
        synchronized (cache)
        {
            // Adding and checking the flag in one locked step pairs with the emptiness check in
            // dispatchPackets: either the running dispatcher sees the new packet, or it has
            // already cleared the flag and a new task is submitted here.
            cache.add(packet);
            if (!dispatching)
            {
                dispatching = true;
                ThreadPool.getInstance().execute(dispatcher);
            }
        }
    }

    private void dispatchPackets()
    {
        boolean notFinish = true;
        try
        {
            while (true)
            {
                MSGPacketExt packet;

                synchronized (cache)
                {
                    // The list is never empty here, because a dispatcher starts only after an add
                    // and loops again only after seeing the list non-empty.
                    packet = ((LinkedList<MSGPacketExt>) cache).removeFirst();
                }

                try
                {
                    // Runs outside the lock so new packets can be queued meanwhile; an Exception
                    // is logged and the loop goes on with the next packet.
                    processMessage(packet);
                }
                catch (Exception ex)
                {
                    logger.error("error occured when processMessage", ex);
                }

                synchronized (cache)
                {
                    if (cache.isEmpty())
                    {
                        notFinish = false;
                        dispatching = false;
                        break;
                    }
                }
            }
        }
        finally
        {
            // Reached with notFinish still true only if a throwable escaped the loop; clearing the
            // flag lets the next received packet submit a fresh dispatcher.
            if (notFinish)
            {
                synchronized (cache)
                {
                    dispatching = false;
                }
            }
        }
    }

    protected abstract void processMessage(MSGPacketExt packet);

    @Override
    public void timeout(int cmdCode, Character seqNo)
    {
        // default do nothing
    }

    /**
     * Returns true for a null packet, false for a rejected packet, and otherwise the isFinish
     * result, which tells the caller whether the exchange is complete.
     */
    public final boolean receiveMessage(MSGPacketExt packet)
    {
        if (packet != null)
        {
            if (logger.isDebugEnabled())
            {
                MSGHead header = packet.mheader;
                String debugMsg = "cmdCode = " + header.cmdCode + " senderProcID = "
                        + (int) header.senderProcID + " senderProcHandle = " + (int) header.senderProcHandle;
                logger.debug("receiveMessage(packet)", debugMsg);
            }

            if (isValidPacket(packet))
            {
                processInThreadPool(packet);
                return isFinish(packet);

            }
            return false;
        }
        else
        {
            if (logger.isInfoEnabled())
            {
                logger.info("receiveMessage(packet)", "Null, packet is null");
            }
            return true;
        }
    }

    private static boolean isValidPacket(MSGPacketExt packet)
    {
        char errorCode = packet.mheader.errCode;
        // Packets with either of these error codes are never queued, so processMessage never sees
        // them.
        if (errorCode == 0x0003 || errorCode == 0x0004)
        {
            if (logger.isInfoEnabled())
            {
                logger.info("isValidPacket(packet)", "Invalid msg with errCode " + (int) errorCode);
            }
            return false;
        }
        return true;
    }

    protected boolean isDispatchInvalidPacket()
    {
        return false;
    }

    /**
     * Subclasses can override this to decide completion themselves; by default
     * CommUtil.isLastPacket decides.
     */
    protected boolean isFinish(MSGPacketExt packet)
    {
        return CommUtil.isLastPacket(packet);
    }

}
