/*
 * Sends the sub-requests of a multi-package command one after another inside a single thread pool
 * task; sendRequest itself only hands that loop to the pool. Each sub-request gets what is left of
 * the total timeout after the time spent in earlier sends. Once nothing is left, the remaining
 * sub-requests are reported as timed out without being sent. When tracker context is enabled, the
 * caller's context is read before the task is queued, installed on the pool thread at the start
 * and cleared at the end. Each send uses its own receiver, which reports the reply or timeout
 * through handleToApplication.
 */
package com.huawei.communicate.impl.multipkg.impl;

import com.huawei.communicate.core.AppAidedMsgSyncReceiver;
import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.multipkg.MultiPkgRequest;
import com.huawei.communicate.proxy.ICommServiceAdapter;
import com.huawei.communicate.util.CommonUtil;
import com.huawei.communicate.util.talc.exinfo.MrbTrackerExt;
import com.huawei.communicate.util.threadpool.ThreadPool;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Title: MultiPkgOrderCommHandle
 * </p>
 * <p>
 * Description: 实现带顺序的发送<br>
 * 每一个请求作为上次请求的接续请求，将上次请求应答作为接续请求发送的触发。
 * 
 */
class MultiPkgOrderCommHandle extends AbstractMultiPkgCommHandle
{
    /**
     * <p>
     * Description:构造函数 <br>
     * 
     * </p>
     * 
     * @param commService 通信服务
     * @param msgHead 消息头
     * @param subReqList 请求列表
     * @param receiver 应答接收
     * @param waitStrategy 时间策略
     */
    protected MultiPkgOrderCommHandle(ICommServiceAdapter commService, MSGHead msgHead,
            List<MultiPkgRequest> subReqList, AbstractMultiPkgReceiver receiver, int waitStrategy)
    {
        super(commService, msgHead, subReqList, receiver, waitStrategy);
    }

    /**
     * <p>
     * Description: 有序发送：<br>
     * 每一个请求作为上次请求的接续请求，将上次请求应答作为接续请求发送的触发。<br>
     * 所有子请求在线程池的一个线程中依次发送。
     * </p>
     * 
     * @param timeout 有序发送的总超时时间设定
     */
    @Override
    protected void sendRequest(final int timeout)
    {
        ThreadPool threadPool = ThreadPool.getInstance();
        // Read on the calling thread because the loop later runs on a pool thread, where
        // setCurrentContext installs it.
        Map<String, String> contexts = CommonUtil.isMRBTalcEnableTracker() ? MrbTrackerExt.getInstance()
                .getCurrentContext() : null;
        
        threadPool.execute(new Runnable()
        {
            public void run()
            {
                int takenTime = 0;
                // 已耗费的毫秒数，避免逐次按秒取整丢失耗时
                long takenMillis = 0;
                if (CommonUtil.isMRBTalcEnableTracker() && contexts != null)
                {
                    logger.info("inherit thread context: traceID={}, spanID={}, parentID={}, solutionVersion={}, solutionOrg={}",
                            contexts.get("x-trace-id"),
                            contexts.get("x-span-id"),
                            contexts.get("x-parent-id"),
                            contexts.get("x-solution-version"),
                            contexts.get("x-solution-org"));
                    MrbTrackerExt.getInstance().setCurrentContext(contexts);
                }
                
                for (int i = 0; i < subReqCount; i++)
                {
                    MultiPkgRequest subReq = subReqList.get(i);
                    ProcessInfo processInfo = subReq.getProcessInfo();
                    msgHead.receiverProcID = processInfo.getProcID();
                    msgHead.receiverProcHandle = processInfo.getProcHandle();
                    msgHead.setMrbTrackerContext(null);
                    // The remaining budget is timeout minus the whole seconds spent so far. For
                    // timeout 10 with sends of 2500 ms and 800 ms, takenMillis is 3300 and
                    // takenTime is 3, so the third sub-request gets 7.
                    if ((timeout - takenTime) > 0)
                    {
                        long startTime = System.currentTimeMillis();
                        sendARequest(subReq, (timeout - takenTime));
                        long endTime = System.currentTimeMillis();
                        takenMillis += endTime - startTime;
                        takenTime = (int) (takenMillis / 1000);
                    }
                    else
                    {
                        // With the budget used up, the sub-request is not sent and is reported
                        // with -1, the same code as a timeout.
                        handleToApplication(processInfo, null, -1);
                    }
                }
                
                // Cleared only when it was installed above, so the caller's context does not stay
                // on the pool thread after this task.
                if (CommonUtil.isMRBTalcEnableTracker() && contexts != null)
                {
                    MrbTrackerExt.getInstance().clearCurrentContext();
                }
            }
        });
    }

    /**
     * <p>
     * Description: 发送该接续请求
     * </p>
     * 
     * @param subReq
     * @param timeout void
     */
    private void sendARequest(MultiPkgRequest subReq, int timeout)
    {
        ProcessInfo processInfo = subReq.getProcessInfo();

        // An invalid process is reported with code 3, and the method returns without sending.
        if (!processInfo.isValid())
        {
            logger.warn("MultiPkgOrderCommHandle:TOMDP " + "procID->" + (int) processInfo.getProcID().charValue()
                    + ", " + "procHandle->" + (int) processInfo.getProcHandle().charValue() + ", " + "cmdCode->"
                    + msgHead.cmdCode + ", " + "msgType->ORDER");
            // 返回，该条子命令的超时计时到默认停止，不必再去理会，对统计没有影响。
            handleToApplication(processInfo, null, 3);
            return;
        }

        // The anonymous receiver captures processInfo, so each reply or timeout is reported for
        // the sub-request that was sent.
        AppAidedMsgSyncReceiver asyncMultiRec = new AppAidedMsgSyncReceiver()
        {
            protected boolean processMessage(MSGPacketExt msg)
            {
                return handleToApplication(processInfo, msg, CommUtil.handleErrorCode(msg.mheader.errCode));
            }

            protected int handleTimeout()
            {
                handleToApplication(processInfo, null, -1);
                return -1;
            }
        };

        logger.info("MultiPkgOrderCommHandle:TOMDP " + "procID->" + (int) processInfo.getProcID().charValue() + ", "
                + "procHandle->" + (int) processInfo.getProcHandle().charValue() + ", " + "cmdCode->"
                + msgHead.cmdCode + ", " + "msgType->ORDER");

        // timeout here is the remaining budget passed from sendRequest, not the total. A non-zero
        // result is passed unchanged to handleToApplication as the code, and then the receiver is
        // closed.
        int result = commService.sendMessage(msgHead, subReq.getASN1Req(), asyncMultiRec, timeout);
        if (0 != result)
        {
            handleToApplication(processInfo, null, result);
            asyncMultiRec.close();
        }
    }
}
