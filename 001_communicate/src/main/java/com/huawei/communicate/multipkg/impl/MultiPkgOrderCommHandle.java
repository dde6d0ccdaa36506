/*
 * Sends the sub-requests of a multi-package command one at a time, in list order, on a ThreadPool
 * worker, sharing one overall timeout among them. sendRequest returns once the task is submitted.
 * The worker sets the shared message head's receiver fields for each sub-request and calls
 * sendARequest with whatever timeout remains. Each send gets its own anonymous
 * AppAidedMsgSyncReceiver, which reports the reply or timeout through handleToApplication.
 */
package com.huawei.communicate.multipkg.impl;

import com.huawei.communicate.core.AppAidedMsgSyncReceiver;
import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.multipkg.MultiPkgRequest;
import com.huawei.communicate.proxy.ICommServiceAdapter;
import com.huawei.communicate.util.threadpool.ThreadPool;

import java.util.List;

class MultiPkgOrderCommHandle extends AbstractMultiPkgCommHandle
{
    
    protected MultiPkgOrderCommHandle(ICommServiceAdapter commService,
            MSGHead msgHead, List<MultiPkgRequest> subReqList,
            AbstractMultiPkgReceiver receiver, int waitStrategy)
    {
        super(commService, msgHead, subReqList, receiver, waitStrategy);
    }
    
    @Override
    protected void sendRequest(final int timeout)
    {
        ThreadPool threadPool = ThreadPool.getInstance();
        threadPool.execute(new Runnable()
        {
            public void run()
            {
                // takenTime counts whole seconds spent so far, because each send's elapsed
                // milliseconds are divided by 1000 and truncated; this treats timeout as seconds.
                // For example, with timeout 10 and a first send taking 3500 ms, takenTime becomes
                // 3 and the second send gets 7. Sends shorter than one second add 0.
                int takenTime = 0;
                for (int i = 0; i < subReqCount; i++)
                {
                    MultiPkgRequest subReq = subReqList.get(i);
                    ProcessInfo processInfo = subReq.getProcessInfo();
                    
                    msgHead.receiverProcID = processInfo.getProcID();
                    msgHead.receiverProcHandle = processInfo.getProcHandle();
                    // Once the budget is used up, each remaining sub-request is reported with
                    // result -1 and no packet, without checking whether its process is valid.
                    if (timeout - takenTime > 0)
                    {
                        long startTime = System.currentTimeMillis();
                        sendARequest(subReq, timeout - takenTime);
                        long endTime = System.currentTimeMillis();
                        takenTime += (int)((endTime - startTime) / 1000);
                    }
                    else
                    {
                        handleToApplication(processInfo, null, -1);
                    }
                }
            }
        });
    }
    
    /**
     * Invalid processes get result 3 without a send. Unlike the collateral handle, a receiver is
     * always attached here, even when the base-class receiver is null.
     */
    private void sendARequest(MultiPkgRequest subReq, int timeout)
    {
        ProcessInfo processInfo = subReq.getProcessInfo();
        if (!processInfo.isValid())
        {
            logger.warn("MultiPkgOrderCommHandle:TOMDP procID->"
                    + (int) processInfo.getProcID().charValue() + ", procHandle->"
                    + (int) processInfo.getProcHandle().charValue() + ", cmdCode->"
                    + msgHead.cmdCode + ", msgType->ORDER");
            handleToApplication(processInfo, null, 3);
        }
        else
        {
            AppAidedMsgSyncReceiver asyncMultiRec = new AppAidedMsgSyncReceiver()
            {
                @Override
                protected boolean processMessage(MSGPacketExt msg)
                {
                    // The reply's header error code is translated before the packet is handed to
                    // the application.
                    return handleToApplication(processInfo, msg, CommUtil.handleErrorCode(msg.mheader.errCode));
                }
                
                @Override
                protected int handleTimeout()
                {
                    handleToApplication(processInfo, null, -1);
                    return -1;
                }
            };
            logger.info("MultiPkgOrderCommHandle:TOMDP procID->"
                    + (int) processInfo.getProcID().charValue() + ", procHandle->"
                    + (int) processInfo.getProcHandle().charValue() + ", cmdCode->"
                    + msgHead.cmdCode + ", msgType->ORDER");
            // A nonzero result from sendMessage is passed as-is to handleToApplication rather than
            // through exceptionHandleToApplication, and the receiver is then closed.
            int result = commService.sendMessage(msgHead, subReq.getASN1Req(),
                    asyncMultiRec, timeout);
            if (0 != result)
            {
                handleToApplication(processInfo, null, result);
                if (null != asyncMultiRec)
                {
                    asyncMultiRec.close();
                }
            }
        }
    }
}
