/*
 * Adapts a CommService delegate to the ICommServiceAdapter interface. Timeouts come in as seconds
 * and are multiplied by 1000 before they reach the delegate, and the delegate's results and
 * exceptions are turned into integer return codes. The overloads without a timeout fall back to
 * the delegate's own timeout divided by 1000. They then go through the same path as the
 * explicit-timeout versions, so a null head is rejected in one place.
 */
package com.huawei.communicate.proxy.impl;

import com.huawei.communicate.core.AppAidedMsgSyncReceiver;
import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommService;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGSyncReceiver;
import com.huawei.communicate.impl.util.receive.ReceiverUtil;
import com.huawei.communicate.proxy.Constants;
import com.huawei.communicate.proxy.ICommServiceAdapter;
import com.huawei.communicate.util.receive.ILiteReceiver;
import com.huawei.communicate.util.receive.IReceiverReference;

import java.io.IOException;

import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***************************************************************************
 * 
 * 类功能描述 通信服务适配器的实现
 ***************************************************************************/
public class CommServiceAdapterImpl implements ICommServiceAdapter
{
    private static Logger logger = LoggerFactory.getLogger(CommServiceAdapterImpl.class);
    
    /**
     * Set once by the constructor and never reassigned; every operation forwards to it.
     */
    private CommService delegate;
    
    private static final int ONE_SECOND = 1000;
    
    private static final int MSG_SIZE_OVERFLOW = -1;
    
    @Override
    public IReceiverReference addMessageListener(int cmdCode, ILiteReceiver receiver)
    {
        return ReceiverUtil.addMessageListener(cmdCode, delegate, receiver);
    }
    
    @Override
    public int getDefaultTimeOut()
    {
        // Integer division truncates: a delegate timeout of 2500 yields 2, and anything below 1000
        // yields 0.
        return delegate.getTimeout() / ONE_SECOND;
    }
    
    @Override
    public int sendAsyncMessage(MSGHead head, FStruct data, MSGListener listener, int times)
    {
        if (null == head)
        {
            logger.error("head is null");
            
            return Constants.FAILURE;
        }
        try
        {
            // The delegate signals failure with a handle of -1; any other handle counts as success
            // and maps to 0.
            short cmdHandle = delegate.sendAsyncMessage(head, data, listener, times * ONE_SECOND);
            
            if (-1 != cmdHandle)
            {
                return 0;
            }
            
            // -2 covers both a -1 handle and an FStruException, while -3 is kept for IOException,
            // so callers can tell transport errors apart.
            return -2;
        }
        catch (FStruException ex)
        {
            logger.error("sendAsyncMessage()", ex);
            
            return -2;
        }
        catch (IOException ex)
        {
            logger.error("sendAsyncMessage()", ex);
            return -3;
        }
    }
    
    @Override
    public int sendAsyncMessage(MSGHead head, FStruct data, MSGListener listener)
    {
        // The default is already in seconds and is multiplied back by 1000 in the four-argument
        // overload, so any sub-second remainder of the delegate timeout is lost.
        return sendAsyncMessage(head, data, listener, getDefaultTimeOut());
    }
    
    @Override
    public int sendMessage(MSGHead head, FStruct data, MSGSyncReceiver recv, int time)
    {
        if (null == head)
        {
            logger.error("head is null");
            
            return Constants.FAILURE;
        }
        
        // The delegate's return code passes through unchanged, unlike the asynchronous send, which
        // remaps it.
        return delegate.sendMessage(head, data, recv, time * ONE_SECOND);
    }
    
    @Override
    public int sendMessage(MSGHead head, FStruct data, MSGSyncReceiver recv)
    {
        return sendMessage(head, data, recv, delegate.getTimeout() / ONE_SECOND);
    }
    
    @Override
    public int sendMessage(MSGHead msgHead, FStruct request, AppAidedMsgSyncReceiver receiver, int timeOut)
    {
        if (null == msgHead)
        {
            logger.error("head is null");
            
            return Constants.FAILURE;
        }
        
        // Only a CommHandle offers the overload that takes an AppAidedMsgSyncReceiver; for any
        // other CommService nothing is sent and 1 is returned.
        if (delegate instanceof CommHandle)
        {
            return ((CommHandle)delegate).sendMessage(msgHead, request, receiver, timeOut * ONE_SECOND);
        }
        else
        {
            logger.error("commService is not a CommHandle");
        }
        
        return 1;
    }
    
    public CommServiceAdapterImpl(CommService delegate)
    {
        this.delegate = delegate;
    }
    
}
