/*
 * Sends the sub-requests of a multi-package command one after another on the calling thread,
 * without waiting for replies, so replies can arrive in any order. One shared msgHead is
 * re-addressed before each send. Outcomes reach the application through handleToApplication: code
 * 3 for an invalid process, the mapped header error code for a reply, and -1 for a timeout. Send
 * failures go through exceptionHandleToApplication. With no receiver the messages carry no
 * callback; otherwise each one gets its own MultiMsgSyncReceiver bound to its process.
 */
package com.huawei.communicate.impl.multipkg.impl;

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

/**
 * <p>
 * Title: MultiPkgCollateralCommHandle
 * </p>
 * <p>
 * Description: 实现无顺序的并发请求
 */
class MultiPkgCollateralCommHandle extends AbstractMultiPkgCommHandle
{

    /**
     * <p>
     * Description:
     * </p>
     * 
     * @param commService
     * @param msgHead
     * @param subReqList
     * @param receiver
     * @param waitStrategy
     */
    protected MultiPkgCollateralCommHandle(ICommServiceAdapter commService, MSGHead msgHead,
            List<MultiPkgRequest> subReqList, AbstractMultiPkgReceiver receiver, int waitStrategy)
    {
        super(commService, msgHead, subReqList, receiver, waitStrategy);
    }

    /**
     * <p>
     * Description: 无序发送<br>
     * 一个消息循环发送。发送中所等待的间隔按照等待规则制定。
     * </p>
     * 
     * @param timeout 无序发送的超时时间设定<br>
     */
    @Override
    protected void sendRequest(int timeout)
    {
        MultiPkgRequest subReq = null;

        for (int i = 0; i < subReqCount; i++)
        {
            subReq = subReqList.get(i);
            ProcessInfo processInfo = subReq.getProcessInfo();

            // msgHead is shared across the loop, so the receiver address, sender command handle
            // and tracker context are set again for each sub-request instead of keeping the
            // previous one's values.
            msgHead.receiverProcID = processInfo.getProcID();
            msgHead.receiverProcHandle = processInfo.getProcHandle();
            msgHead.senderCmdHandle = '\0';
            msgHead.setMrbTrackerContext(null);
            
            // An invalid process is reported with code 3 and not sent, and the loop moves on to
            // the next sub-request.
            if (!processInfo.isValid())
            {
                logger.warn("MultiPkgCollateralCommHandle:TOMDP " + "procID->" + (int) processInfo.getProcID().charValue()
                        + ", " + "procHandle->" + (int) processInfo.getProcHandle().charValue() + ", " + "cmdCode->"
                        + msgHead.cmdCode);
                // 返回，该条子命令的超时计时到默认停止，不必再去理会，对统计没有影响。
                handleToApplication(processInfo, null, 3);
                continue;
            }

            // A null receiver selects the path that logs NOTRESPONSE and sends with a null
            // callback.
            if (null == receiver)
            {
                sendNoResponseMessage(subReq, processInfo, timeout);
            }
            else
            {
                sendResponseMessage(subReq, processInfo, timeout);
            }
        }
    }

    /**
     * <p>
     * Description: 发送无需应答的消息
     * </p>
     * 
     * @param subReq
     * @param processInfo
     * @param timeout void
     */
    private void sendNoResponseMessage(MultiPkgRequest subReq, ProcessInfo processInfo, int timeout)
    {
        logger.info("MultiPkgCollateralCommHandle:TOMDP " + "procID->" + (int) processInfo.getProcID().charValue()
                + ", " + "procHandle->" + (int) processInfo.getProcHandle().charValue() + ", " + "cmdCode->"
                + msgHead.cmdCode + ", " + "NOTRESPONSE");
        // A non-zero result from sendAsyncMessage is passed to exceptionHandleToApplication; a
        // result of 0 reports nothing here.
        int result = commService.sendAsyncMessage(msgHead, subReq.getASN1Req(), null, timeout);
        if (0 != result)
        {
            exceptionHandleToApplication(processInfo, result);
        }
    }

    /**
     * <p>
     * Description: 发送需要应答消息
     * </p>
     * 
     * @param subReq
     * @param processInfo
     * @param timeout void
     */
    private void sendResponseMessage(MultiPkgRequest subReq, ProcessInfo processInfo, int timeout)
    {
        AppAidedMsgReceiver asyncMultiRec = null;
        
        // Creating a receiver per sub-request ties each reply or timeout to the ProcessInfo it was
        // sent to.
        asyncMultiRec = new MultiMsgSyncReceiver(processInfo);
        logger.info("MultiPkgCollateralCommHandle:TOMDP " + "procID->"
                + (int) processInfo.getProcID().charValue() + ", " + "procHandle->"
                + (int) processInfo.getProcHandle().charValue() + ", " + "cmdCode->"
                + msgHead.cmdCode);
        int result = commService.sendAsyncMessage(msgHead, subReq.getASN1Req(),
                asyncMultiRec, timeout);
        // On a failed send, the error is reported to the application first, and then this
        // sub-request's receiver is closed.
        if (0 != result)
        {
            exceptionHandleToApplication(processInfo, result);
            asyncMultiRec.close();
        }
    }

    /**
     * Callback for one sub-request: replies, timeouts and invalid packets are forwarded to the
     * outer handleToApplication, tagged with the stored ProcessInfo.
     */
    class MultiMsgSyncReceiver extends AppAidedMsgReceiver
    {
        ProcessInfo processInfo = null;

        public MultiMsgSyncReceiver(ProcessInfo process)
        {
            this.processInfo = process;
        }

        /**
         * <p>
         * Description: 处理应答消息
         * </p>
         * 
         * @param msg
         * @return
         * @see com.huawei.communicate.core.AppAidedMsgReceiver#processMessage(com.huawei.communicate.core.MSGPacketExt)
         */
        @Override
        protected boolean processMessage(MSGPacketExt msg)
        {
            // The header errCode is translated by CommUtil.handleErrorCode, and the boolean from
            // handleToApplication becomes this method's result.
            return handleToApplication(processInfo, msg, CommUtil.handleErrorCode(msg.mheader.errCode));
        }

        /**
         * <p>
         * Description: 处理超时返回信息
         * </p>
         * 
         * @return
         * @see com.huawei.communicate.core.AppAidedMsgReceiver#handleTimeout()
         */
        @Override
        protected int handleTimeout()
        {
            // A timeout is reported with a null message and code -1, and -1 is also returned.
            handleToApplication(processInfo, null, -1);
            return -1;
        }

        /**
         * <p>
         * Description: 无效的应答包也要分发
         * </p>
         * 
         * @return
         * @see com.huawei.communicate.core.AppAidedMsgReceiver#isDispatchInvalidPacket()
         */
        @Override
        protected boolean isDispatchInvalidPacket()
        {
            return true;
        }
    }
}
