/*
 * Runs a background worker that drains a queue of incoming message packets and timeout markers.
 * The constructor starts the worker thread. receiveMessage queues packets that pass CommUtil's
 * check, or every packet when isDispatchInvalidPacket is overridden to return true.
 * addTimeoutPacket queues the shared TimeoutPacket.FLAG marker. The worker takes items oldest
 * first and hands each to processPacket, which calls processMessage or handleTimeout; a finishing
 * result leads to notifyFinish and close. The queue is the only state shared across threads and is
 * guarded by its own monitor.
 */
package com.huawei.communicate.core;

import com.huawei.communicate.impl.core.TimeoutPacket;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous message receiver running on its own thread. addTimeoutPacket should be called to add a timeout
 * message packet.
 */
public abstract class AppAidedMsgReceiver extends AppAidedMsgListener
    implements Runnable
{
    private static Logger logger = LoggerFactory.getLogger(AppAidedMsgReceiver.class);

    private Thread thread = null;

    /**
     * Holds MSGPacketExt objects and TimeoutPacket.FLAG in arrival order. run sets it to null when
     * it ends, and from then on receiveMessage and addTimeoutPacket drop new input.
     */
    private List<Object> buf = new ArrayList<Object>();

    /**
     * Volatile so that a close() call on another thread is seen by the worker loop on its next
     * turn.
     */
    private volatile boolean running = true;

    public AppAidedMsgReceiver()
    {
        // The worker thread starts as soon as the object is constructed, so callers make no
        // separate start call.
        init();
    }

    private void init()
    {
        thread = new Thread(this, "AppAidedMsgReceiver");
        thread.start();
    }

    public final void run()
    {
        Object packet = null;
        do
        {
            try
            {
                if (!running)
                {
                    break;
                }

                // even is a empty collection, synchronized is also safe
                synchronized (buf)
                {
                    if (buf.isEmpty())
                    {
                        // wait releases the buf monitor until receiveMessage, addTimeoutPacket or
                        // close calls notifyAll.
                        buf.wait();

                        // An empty queue after waking is the case close() produces by clearing and
                        // then notifying, so the loop exits instead of removing from an empty
                        // list.
                        if (buf.isEmpty())
                        {
                            break;
                        }
                    }
                    packet = buf.remove(0);
                }

                // Processing happens outside the lock so producers can keep queueing while a
                // packet is being handled.
                if (processPacket(packet))
                {
                    notifyFinish();
                    // Close AppAidedMsgReceiver.
                    close();
                }
            }
            catch (InterruptedException exp)
            {
                // Reached when the thread is interrupted while waiting, for example by close()
                // called from another thread.
                logger.error(this.getClass().getName() + " is interrupted.", exp);
                break;
            }
        } while (true);

        if (buf != null)
        {
            buf.clear();
            buf = null;
        }
    }

    public final void close()
    {
        // The flag is cleared first, then any waiter is woken, then the thread is interrupted, so
        // the worker stops whichever point of the loop it is at.
        running = false;
        if (buf != null)
        {
            synchronized (buf)
            {
                buf.clear();
                buf.notifyAll();
            }
        }

        // Locking on this lets only one of several concurrent close calls interrupt the thread and
        // null the reference.
        synchronized (this)
        {
            if (thread != null)
            {
                thread.interrupt();
                thread = null;
            }
        }
        logger.info("AppAidedMsgReceiver thread closed: " + this + "\n");
    }

    @Override
    public final boolean receiveMessage(MSGPacketExt msg)
    {
        // Returns true for a null message or once run has ended and nulled buf. Otherwise it
        // returns false, even when an invalid packet is silently dropped.
        if (msg == null || buf == null)
        {
            logger.info("AppAidedMsgReceiver.receiveMessage, msg or buf is null");
            return true;
        }

        CommHandle.logTrace("AppAidedMsgReceiver.receiveMessage", msg);
        if (isValidPacket(msg) || isDispatchInvalidPacket())
        {
            synchronized (buf)
            {
                buf.add(msg);
                buf.notifyAll();
            }
        }
        return false;
    }

    private boolean isValidPacket(MSGPacketExt msg)
    {
        // Only CommUtil.VALID_PACKET counts as valid; any other code just rejects the packet.
        int result = CommUtil.checkValidPacket(msg);
        if (result == CommUtil.VALID_PACKET)
        {
            return true;
        }
        return false;
    }

    public final void addTimeoutPacket()
    {
        if (buf != null)
        {
            synchronized (buf)
            {
                // The same marker instance is queued each time, and processPacket recognises it by
                // identity.
                buf.add(TimeoutPacket.FLAG);
                buf.notifyAll();
                logger.info("AppAidedMsgReceiver addTimeoutPacket");
            }
        }
    }

    /**
     * @param packet message packet or timeout flag
     * @return true if no more packet should be processed
     */
    private boolean processPacket(Object packet)
    {
        if (packet instanceof MSGPacketExt)
        {
            MSGPacketExt msgPacket = (MSGPacketExt)packet;

            CommHandle.logTrace("AppAidedMsgReceiver processMessage in: ", msgPacket);
            boolean isProcessFinish = processMessage(msgPacket);
            CommHandle.logTrace("AppAidedMsgReceiver processMessage out: isProcessFinish = " + isProcessFinish,
            msgPacket);

            if (isProcessFinish)
            {
                return true;
            }
        }
        else if (packet == TimeoutPacket.FLAG)
        {
            logger.info("AppAidedMsgReceiver handleTimeout in");
            int result = handleTimeout();
            logger.info("AppAidedMsgReceiver.handleTimeout out: result = " + result);

            // A negative result ends processing. A positive one becomes the new timeout, so a
            // return of 5000 calls refreshTimeoutValue(5000). Zero changes nothing.
            if (result < 0)
            {
                return true;
            }
            else if (result > 0)
            {
                refreshTimeoutValue(result);
            }
        }
        return false;
    }

    /**
     * if true, invalid packets are dispatched to this receiver as well.
     * if false, invalid packets will be ignored. default is false.
     * 
     * @return true if dispatch invalid packets
     */
    protected boolean isDispatchInvalidPacket()
    {
        // Subclasses return true to receive packets that fail CommUtil's check.
        return false;
    }

}
