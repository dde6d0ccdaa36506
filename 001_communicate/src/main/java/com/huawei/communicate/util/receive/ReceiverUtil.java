/*
 * Registers a receiver with a CommService for one command code through a weak wrapper on
 * WeakReferenceUtil's queue, so the listener is dropped once the receiver is garbage collected.
 */
package com.huawei.communicate.util.receive;

import com.huawei.communicate.core.CommService;
import com.huawei.communicate.util.ref.WeakReferenceUtil;

/**
 * 
 * Tool class used to register the weak reference of receiver
 * 
 * 
 */
public class ReceiverUtil
{

    /**
     * Callers must keep their own strong reference to the receiver, or it may be collected and
     * stop getting messages.
     */
    public static IReceiverReference addMessageListener(int cmdCode, CommService commService,
            ILiteReceiver receiverAssembler)
    {
        WeakReceiverReference weakRef = new WeakReceiverReference(WeakReferenceUtil.getQueue(),
                commService, cmdCode, receiverAssembler);
        commService.addMessageListener(cmdCode, weakRef);
        return weakRef;
    }

}
