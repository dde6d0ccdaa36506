/*
 * Sends one copy of a multi-package command to every target process in a single loop on the
 * calling thread. Before each send it rewrites the receiver fields of the shared message head.
 * Targets with an invalid process are reported to the application straight away with code 3. When
 * a base-class receiver is set, each send gets its own MultiMsgSyncReceiver, which routes the
 * reply or the timeout back through handleToApplication. Otherwise messages go out with no reply
 * handler, and only failures of the send call itself are reported.
 */
package com.huawei.communicate.multipkg.impl;

import com.huawei.communicate.core.AppAidedMsgReceiver;
import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.multipkg.MultiPkgRequest;
import com.huawei.communicate.proxy.ICommServiceAdapter;

import java.util.List;

class MultiPkgCollateralCommHandle extends AbstractMultiPkgCommHandle
{
    
    protected MultiPkgCollateralCommHandle(ICommServiceAdapter commService,
            MSGHead msgHead, List<MultiPkgRequest> subReqList,
            AbstractMultiPkgReceiver receiver, int waitStrategy)
    {
        super(commService, msgHead, subReqList, receiver, waitStrategy);
    }
    
    @Override
    protected void sendRequest(int timeout)
    {
        // Each iteration overwrites msgHead's receiver fields, so the head passed to a send always
        // names the process of the current sub-request.
        for (int i = 0; i < subReqCount; i++)
        {
            MultiPkgRequest subReq = subReqList.get(i);
            ProcessInfo processInfo = subReq.getProcessInfo();
            msgHead.receiverProcID = processInfo.getProcID();
            msgHead.receiverProcHandle = processInfo.getProcHandle();
            // The sender command handle is reset to the zero char for every sub-request, before
            // the validity check.
            msgHead.senderCmdHandle = '\0';
            
            // An invalid target is not sent to; the application gets result 3 with no packet, and
            // the loop continues with the next sub-request.
            if (!processInfo.isValid())
            {
                logger.warn("MultiPkgCollateralCommHandle:TOMDP procID->"
                        + (int) processInfo.getProcID().charValue() + ", procHandle->"
                        + (int) processInfo.getProcHandle().charValue() + ", cmdCode->"
                        + msgHead.cmdCode);
                handleToApplication(processInfo, null, 3);
            }
            else
            {
                // receiver is the application-level receiver held by the base class; without one,
                // no per-send receiver is created.
                if (receiver == null)
                {
                    sendNoResponseMessage(subReq, processInfo, timeout);
                }
                else
                {
                    sendResponseMessage(subReq, processInfo, timeout);
                }
            }
        }
    }
    
    /**
     * Sends with a null message receiver, so no reply is routed back; only a nonzero send result
     * reaches the application, through exceptionHandleToApplication.
     */
    private void sendNoResponseMessage(MultiPkgRequest subReq, ProcessInfo processInfo,
            int timeout)
    {
        logger.info("MultiPkgCollateralCommHandle:TOMDP procID->"
                + (int) processInfo.getProcID().charValue() + ", procHandle->"
                + (int) processInfo.getProcHandle().charValue() + ", cmdCode->" + msgHead.cmdCode
                + ", NOTRESPONSE");
        int result = commService.sendAsyncMessage(msgHead, subReq.getASN1Req(), null, timeout);
        if (0 != result)
        {
            exceptionHandleToApplication(processInfo, result);
        }
    }
    
    /**
     * A fresh receiver is bound to this sub-request's process so a reply is reported against the
     * process it was sent to; if the send call returns nonzero, the error is reported and that
     * receiver is closed.
     */
    private void sendResponseMessage(MultiPkgRequest subReq, ProcessInfo processInfo,
            int timeout)
    {
        MultiMsgSyncReceiver asyncMultiRec = new MultiMsgSyncReceiver(
                processInfo);
        logger.info("MultiPkgCollateralCommHandle:TOMDP procID->"
                + (int) processInfo.getProcID().charValue() + ", procHandle->"
                + (int) processInfo.getProcHandle().charValue() + ", cmdCode->" + msgHead.cmdCode);
        int result = commService.sendAsyncMessage(msgHead, subReq.getASN1Req(),
                asyncMultiRec, timeout);
        if (0 != result)
        {
            exceptionHandleToApplication(processInfo, result);
            if (null != asyncMultiRec)
            {
                asyncMultiRec.close();
            }
        }
    }
    
    /**
     * Per-send receiver that forwards the outcome of one sub-request to handleToApplication,
     * tagged with the process it was created for.
     */
    class MultiMsgSyncReceiver extends AppAidedMsgReceiver
    {
        
        ProcessInfo processInfo = null;
        
        public MultiMsgSyncReceiver(ProcessInfo process)
        {
            super();
            this.processInfo = process;
        }
        
        @Override
        protected boolean processMessage(MSGPacketExt msg)
        {
            // The header error code is translated by CommUtil.handleErrorCode before being passed
            // on, and handleToApplication's return value becomes the processing result.
            return handleToApplication(processInfo, msg,
                    CommUtil.handleErrorCode(msg.mheader.errCode));
        }
        
        @Override
        protected int handleTimeout()
        {
            // On timeout the application gets result -1 with no packet, and -1 is also returned to
            // the base class.
            handleToApplication(processInfo, null, -1);
            return -1;
        }
        
        @Override
        protected boolean isDispatchInvalidPacket()
        {
            return true;
        }
    }
}
