/*
 * Acts as the listener a CommService calls, forwarding messages and timeouts to a weakly held
 * ILiteReceiver. It is created on WeakReferenceUtil's queue, so once the receiver is collected,
 * the poller calls clean, which removes this listener for its command code. Equality and hashing
 * rest on the receiver's hash taken at construction, so the wrapper can still be matched for
 * removal after its referent is gone.
 */
package com.huawei.communicate.util.receive;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommService;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.util.ref.ICleanable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WeakReceiverReference extends WeakReference
    implements MSGListener, IReceiverReference, ICleanable
{

    private static Logger logger = LoggerFactory.getLogger(WeakReceiverReference.class);

    private CommService commService;

    private int cmdCode;

    /**
     * Captured up front so hashCode stays stable after the referent is cleared, as hash-based
     * collections require.
     */
    private int iHashCode;

    WeakReceiverReference(ReferenceQueue queue, CommService commService, int cmdCode,
            ILiteReceiver receiverAssembler)
    {
        super(receiverAssembler, queue);
        this.commService = commService;
        this.cmdCode = cmdCode;
        this.iHashCode = receiverAssembler.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj instanceof WeakReceiverReference)
        {
            WeakReceiverReference wr = (WeakReceiverReference) obj;

            if (iHashCode != wr.iHashCode)
            {
                return false;
            }

            Object thisBase = this.get();
            Object otherBase = wr.get();

            // If both referents have been cleared, the two nulls are identical, so two wrappers
            // with the same stored hash compare equal.
            if (thisBase == otherBase)
            {
                return true;
            }
            else if (thisBase == null || otherBase == null)
            {
                return false;
            }
            else
            {
                return thisBase.equals(otherBase);
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return this.iHashCode;
    }

    public void unregister()
    {
        boolean needRemove = true;
        if (commService instanceof CommHandle)
        {
            CommHandle commHandle = (CommHandle) commService;
            // Removal is skipped when the service is a CommHandle that is already closed.
            needRemove = !commHandle.isClosed();
        }

        if (needRemove)
        {
            commService.removeMessageListener(cmdCode, this);
        }
    }

    /**
     * A null message or a collected receiver returns true, the same "finished" signal
     * AbstractLiteReceiver gives for a null packet.
     */
    public boolean receiveMessage(MSGPacketExt msg)
    {
        Object thisRef = this.get();
        if (msg == null || thisRef == null)
        {
            if (logger.isInfoEnabled())
            {
                logger.info("receiveMessage(packet):Null, packet is " + msg + ", reference is "
                        + thisRef);
            }
            return true;
        }
        else
        {
            if (logger.isInfoEnabled())
            {
                logger.info("receiveMessage(packet):" + msg);
            }
            ILiteReceiver receiverAssembler = (ILiteReceiver) thisRef;
            return receiverAssembler.receiveMessage(msg);
        }
    }

    /**
     * If the receiver has been collected, the timeout is silently dropped.
     */
    public void timeout(int cmdCode, Character seqNo)
    {
        Object thisRef = this.get();
        if (thisRef != null)
        {
            ILiteReceiver receiverAssembler = (ILiteReceiver) thisRef;
            receiverAssembler.timeout(cmdCode, seqNo);
        }
    }

    /**
     * Invoked by WeakReferenceUtil's poller after the referent is cleared and this wrapper is
     * enqueued.
     */
    public void clean()
    {
        unregister();
    }
}
