/*
 * Runs a worker thread that processes replies one at a time and keeps them, so a sender can wait
 * for an outcome and then read the messages. The worker reads buf at index msgProcessed rather
 * than removing entries, so processed messages stay in buf for getResult and getResults.
 * notifyReceiver records each outcome in flag and wakes threads waiting on this object: 0 for
 * finished, -1 for timed out, 3 for cancelled, or the rejection code from CommUtil's packet check.
 * Timeout markers are removed from buf when taken, and on finish any unprocessed entries are
 * trimmed, so that buf then holds only processed messages. cancel has an effect only while flag is
 * 2.
 */
package com.huawei.communicate.core;

import com.huawei.communicate.impl.core.TimeoutPacket;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronous message receiver running on its own thread. addTimeoutPacket
 * should be called to add a timeout message packet.
 */
public class AppAidedMsgSyncReceiver extends AppAidedMsgListener implements Runnable
{
    private static Logger logger = LoggerFactory.getLogger(AppAidedMsgSyncReceiver.class);

    private Thread thread = null;

    private List<Object> buf = new ArrayList<Object>();

    private volatile boolean running = true;

    /*
     * flag: one of the CommUtil.SendState values, e.g. -1: timeout occured;
     * 0: the success finish flag; 1: the initial flag; 2: waiting to receive
     * a result; 3: cancel the send packet by external.
     */
    private int flag = 1;

    /**
     * Index of the next entry to process; entries below it are processed messages kept as results.
     * With buf [m1, m2, FLAG] and msgProcessed 2, the next item taken is the marker.
     */
    private int msgProcessed = 0;

    public AppAidedMsgSyncReceiver()
    {
        initThread();
    }

    private void initThread()
    {
        thread = new Thread(this, "AppAidedMsgSyncReceiver");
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
                    // Waits until an entry exists beyond the ones already processed.
                    if (buf.size() <= msgProcessed)
                    {
                        buf.wait();

                        if (buf.size() <= msgProcessed)
                        {
                            // If nothing new appears after waking, as happens when close() clears
                            // buf, the thread exits.
                            break;
                        }
                    }

                    // get rather than remove, so each processed message stays in buf as a result.
                    packet = buf.get(msgProcessed);
                }

                // Breaking here ends the thread without calling close, so buf is kept for the
                // result getters.
                if (processPacket(packet))
                {
                    // no more packet should be processed
                    break;
                }
            }
            catch (InterruptedException exp)
            {
                logger.error(this.getClass().getName() + " is interrupted.", exp);
                break;
            }
        } while (true);
    }

    public final void close()
    {
        running = false;
        if (buf != null)
        {
            synchronized (buf)
            {
                buf.clear();
                buf.notifyAll();
            }
        }
        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }
        logger.info("AppAidedMsgSyncReceiver thread closed: " + this);
    }

    /**
     * Cancel sync receive operation.
     */
    final void cancel()
    {
        if(flag!=2)
        {
            logger.error("AppAidedMsgSyncReceiver cancel failed! flag="+flag);
            return;
        }
        // The waiting sender is woken with flag 3 first; then buf is emptied and the index reset,
        // so later getResults calls return an empty array.
        notifyReceiver(3);
        buf.clear();
        msgProcessed = 0;

        logger.info("AppAidedMsgSyncReceiver is canceled: " + this);
    }

    @Override
    public final boolean receiveMessage(MSGPacketExt msg)
    {
        if (msg == null || buf == null)
        {
            logger.info("AppAidedMsgSyncReceiver.receiveMessage, msg or buf is null");
            return true;
        }

        CommHandle.logTrace("AppAidedMsgSyncReceiver.receiveMessage", msg);
        // An invalid packet has already set flag to its rejection code inside isValidPacket and
        // returns true. A valid packet is queued and returns false.
        if (isValidPacket(msg))
        {
            synchronized (buf)
            {
                buf.add(msg);
                buf.notifyAll();
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    private boolean isValidPacket(MSGPacketExt msg)
    {
        int result = CommUtil.checkValidPacket(msg);
        if (result == CommUtil.VALID_PACKET)
        {
            return true;
        }
        else
        {
            // The rejection code itself becomes flag, which tells a waiting sender why the reply
            // was refused.
            notifyReceiver(result);
            return false;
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

            CommHandle.logTrace("AppAidedMsgSyncReceiver processMessage in: ", msgPacket);
            boolean isProcessFinish = processMessage(msgPacket);
            CommHandle.logTrace("AppAidedMsgSyncReceiver processMessage out: isProcessFinish = "
                + isProcessFinish, msgPacket);

            // Incrementing before the finish check keeps the finishing message when
            // clearTimeoutPacket trims from msgProcessed onward. With buf [m1, FLAG], m1 finishing
            // gives msgProcessed 1, and trimming leaves [m1].
            msgProcessed++;
            if (isProcessFinish)
            {
                // The buffer is trimmed before notifyReceiver(0), so a sender woken by flag 0
                // reads only processed messages.
                notifyFinish();
                clearTimeoutPacket();
                notifyReceiver(0);

                return true;
            }
        }
        else if (packet == TimeoutPacket.FLAG)
        {
            synchronized (buf)
            {
                // The marker is removed at the current index without advancing msgProcessed, so
                // the next entry slides into this slot and is read on the next turn.
                buf.remove(msgProcessed);
            }

            logger.info("AppAidedMsgSyncReceiver handleTimeout in");
            int result = handleTimeout();
            logger.info("AppAidedMsgSyncReceiver handleTimeout out: result = "
                + result);

            // A negative result finishes with flag -1. A positive result refreshes the timeout and
            // processing continues. Zero just keeps waiting.
            if (result < 0)
            {
                notifyFinish();
                notifyReceiver(-1);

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
     * notify send action is waiting for being notified.
     * @param flag int
     */
    private synchronized void notifyReceiver(int flag)
    {
        this.flag = flag;
        notifyAll();
    }

    /**
     * By default the first message finishes the exchange, so a single reply completes it.
     */
    protected boolean processMessage(MSGPacketExt msg)
    {
        return true;
    }

    protected int handleTimeout()
    {
        // By default the first timeout ends the exchange with flag -1.
        return -1;
    }

    public final void addTimeoutPacket()
    {
        if (buf != null)
        {
            synchronized (buf)
            {
                buf.add(TimeoutPacket.FLAG);
                buf.notifyAll();
            }
        }
    }

    private void clearTimeoutPacket()
    {
        if (buf == null)
        {
            return;
        }

        int bufSize = buf.size();
        if (msgProcessed < bufSize)
        {
            synchronized (buf)
            {
                // Removing from the end down to msgProcessed keeps the indices of the entries not
                // yet removed stable during the loop.
                for (int i = bufSize - 1; i >= msgProcessed; i--)
                {
                    buf.remove(i);
                }
            }
        }
    }

    /**
     * Copies every current buf entry in arrival order. A null or empty buffer yields a zero-length
     * array.
     */
    public final MSGPacketExt[] getResults()
    {
        if (buf == null)
        {
            return new MSGPacketExt[0];
        }

        int size = buf.size();
        if (size > 0)
        {
            MSGPacketExt[] msgs = new MSGPacketExt[size];
            buf.toArray(msgs);
            return msgs;
        }

        return new MSGPacketExt[0];
    }

    public final MSGPacketExt getResult()
    {
        if (buf == null || buf.isEmpty())
        {
            return null;
        }

        // Returns the first message received. null means nothing has arrived, or buf was cleared
        // by cancel or close.
        return (MSGPacketExt)buf.get(0);
    }

    /**
     * gets the send result integer format.
     * @return int one of the CommUtil.SendState values, e.g. -1: timeout occured;
     *         0: the success finish flag; 1: the initial flag; 2: waiting to receive a result
     */
    public int getFlag()
    {
        return flag;
    }

    public void setFlag(int flag)
    {
        this.flag = flag;
    }
}
