/*
 * Writes outgoing byte arrays to a buffered stream on its own thread. sendToBuffer queues data and
 * wakes the thread, which takes items in FIFO order and writes and flushes each one while holding
 * the stream's lock. close marks the shutdown as normal, drops anything still queued and wakes the
 * thread so it exits. Any other exit from run, such as a write failure, makes abort call the
 * handle's handleError.
 */
package com.huawei.communicate.impl.core;

import com.huawei.communicate.core.CommHandle;

import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CommWriter extends Thread
{

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private CommHandle m_handle = null;

    private BufferedOutputStream out = null;

    /**
     * Queue of pending outgoing data; its own monitor guards it and carries the wait and notify
     * signals.
     */
    private List<byte[]> recvBuffer = new ArrayList<byte[]>();

    /**
     * Set by close, and by abort before it reports an error, so a normal close does not trigger
     * handleError.
     */
    private volatile boolean normalClose = false;

    CommWriter(CommHandle handle, BufferedOutputStream output)
    {
        this.m_handle = handle;
        this.out = output;
    }

    void sendToBuffer(byte[] data)
    {
        synchronized (this.recvBuffer)
        {
            recvBuffer.add(data);
            recvBuffer.notifyAll();
        }
    }

    public void close()
    {
        normalClose = true;
        synchronized (recvBuffer)
        {
            logger.info("CommWriter.close recvBuffer.size() is:{}",recvBuffer.size());
            recvBuffer.clear();
            recvBuffer.notifyAll();
        }
    }

    @Override
    public void run()
    {
        try
        {
            byte[] data = null;
            while (true)
            {
                data = null;
                synchronized (recvBuffer)
                {
                    if (recvBuffer.isEmpty())
                    {
                        recvBuffer.wait();// 休眠线程.
                        // An empty queue after the wait is taken as the close signal, since close
                        // clears the queue before notifying.
                        if (recvBuffer.isEmpty())
                        {
                            logger.info("CommWriter.run break");
                            break;
                        }
                    }
                    data = recvBuffer.remove(0);
                }

                // A null entry or stream skips the write and returns to waiting.
                if (null == out || null == data)
                {
                    continue;
                }
                // Holding the stream's lock keeps a write and its flush together against other
                // code that synchronizes on the same stream.
                synchronized (out)
                {
                    out.write(data);
                    out.flush();
                }

            }

        }
        catch (Exception ex)
        {
            CommHandle.logException(ex);
            if (!normalClose)
            {
                logger.error("CommWriter thread abnormal exit:", ex);
            }
        }
        finally
        {
            // Runs on every exit, including the break after close, where normalClose is already
            // true and no error is raised.
            abort();
        }

        logger.error(getName() + "CommWriter exited");
    }

    private void abort()
    {
        logger.error(getName() + "come in abort normalClose = " + normalClose);
        if (!this.normalClose)
        {
            logger.error(getName() + "come in abort");
            this.normalClose = true;
            m_handle.handleError();
        }
    }

}
