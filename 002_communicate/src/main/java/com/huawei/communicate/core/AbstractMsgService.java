/*
 * Implements the message-service operations on top of one ICommServiceAdapter supplied at
 * construction. Every synchronous and asynchronous overload narrows down to
 * commService.sendMessage or commService.sendAsyncMessage, filling in the adapter's default
 * timeout when none is given and building the header from a command code through MSGHeadBuilder
 * when only a code is passed. Broadcasts and multi-package handles first look up target processes
 * through ProxyUtil, then send to, or build sub-requests for, each one. The adapter field is
 * protected and shared by every call, so subclasses reach the same adapter the overloads use.
 */
package com.huawei.communicate.core;

import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.impl.multipkg.impl.MultiPkgCommHandleFactory;
import com.huawei.communicate.impl.multipkg.impl.MultiPkgUtil;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.multipkg.MultiPkgRequest;
import com.huawei.communicate.proxy.ICommServiceAdapter;
import com.huawei.communicate.proxy.IMsgService;
import com.huawei.communicate.proxy.MSGHeadBuilder;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.proxy.ProxyUtil;
import com.huawei.communicate.util.asn.AsnCoder;
import com.huawei.communicate.util.receive.ILiteReceiver;
import com.huawei.communicate.util.receive.IReceiverReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMsgService implements IMsgService
{
    private static Logger logger = LoggerFactory.getLogger(AbstractMsgService.class);

    protected ICommServiceAdapter commService;

    /**
     * Fails fast on a null adapter, because every send path and each default-timeout lookup
     * dereferences commService without checking it.
     */
    public AbstractMsgService(ICommServiceAdapter commService) {
        if (null == commService) {
            logger.error("commService can not be null");
            throw new IllegalArgumentException("commService can not be null");
        }
        this.commService = commService;
    }

    /**
     * Base of every synchronous send: forwards straight to the adapter with the caller's receiver
     * and timeout.
     */
    public int sendMessage(MSGHead msgHead, FStruct request,
            MSGSyncReceiver recv, int timeOut) {
        return commService.sendMessage(msgHead, request, recv, timeOut);
    }

    public int sendMessage(MSGHead msgHead, FStruct request,
            MSGSyncReceiver recv) {
        return sendMessage(msgHead, request, recv, commService.getDefaultTimeOut());
    }

    /**
     * Waits through a fresh MSGSyncReceiver, then lets AsnCoder.deserializeIfOK decide from the
     * send result whether to decode the reply into response; the returned int comes from that
     * call.
     */
    public int sendMessage(MSGHead msgHead, FStruct request,
            FStruct response, int timeOut) {
        MSGSyncReceiver receiver = new MSGSyncReceiver();
        int result = sendMessage(msgHead, request, receiver, timeOut);

        return AsnCoder.deserializeIfOK(result, receiver, response);
    }

    public int sendMessage(MSGHead msgHead, FStruct request,
            FStruct response) {
        return sendMessage(msgHead, request, response, commService.getDefaultTimeOut());
    }

    public int sendMessage(int cmdCode,
            FStruct request, FStruct response, int timeOut) {
        return sendMessage(MSGHeadBuilder.buildMSGHead(cmdCode),
                request, response, timeOut);
    }

    public int sendMessage(int cmdCode,
            FStruct request, FStruct response) {
        return sendMessage(cmdCode, request, response,
                commService.getDefaultTimeOut());
    }

    /**
     * Base of every asynchronous send, including broadcasts and responses, which pass a null
     * listener.
     */
    public int sendAsyncMessage(MSGHead msgHead, FStruct request,
            MSGListener listener, int timeOut) {
        return commService.sendAsyncMessage(msgHead, request, listener, timeOut);
    }

    public int sendAsyncMessage(MSGHead msgHead, FStruct request,
            MSGListener listener) {
        return sendAsyncMessage(msgHead, request, listener,
                commService.getDefaultTimeOut());
    }

    public int sendAsyncMessage(int cmdCode, FStruct request,
            MSGListener listener, int timeOut) {
        return sendAsyncMessage(MSGHeadBuilder.buildMSGHead(cmdCode),
                request, listener, timeOut);
    }

    public int sendAsyncMessage(int cmdCode, FStruct request,
            MSGListener listener) {
        return sendAsyncMessage(cmdCode, request, listener,
                commService.getDefaultTimeOut());
    }

    /**
     * Same flow as the command-code sendMessage, but the header comes from buildTuningMSGHead
     * instead of buildMSGHead.
     */
    public int sendTuningMessage(int cmdCode, FStruct request,
            FStruct response, int timeOut) {
        return sendMessage(MSGHeadBuilder.buildTuningMSGHead(cmdCode),
                request, response, timeOut);
    }

    public int sendTuningMessage(int cmdCode, FStruct request,
            FStruct response) {
        return sendTuningMessage(cmdCode, request, response,
                commService.getDefaultTimeOut());
    }

    public int sendAsyncTuningMessage(int cmdCode,
            FStruct request, MSGListener listener, int timeOut) {
        return sendAsyncMessage(MSGHeadBuilder.buildTuningMSGHead(cmdCode),
                request, listener, timeOut);
    }

    public int sendAsyncTuningMessage(int cmdCode,
            FStruct request, MSGListener listener) {
        return sendAsyncTuningMessage(cmdCode, request, listener,
                commService.getDefaultTimeOut());
    }

    /**
     * Resolves target processes for the command code via ProxyUtil.queryEMProcess; a nonzero
     * lookup result is returned unchanged and nothing is sent.
     */
    public int sendBroadcastMessage(int cmdCode, FStruct request, int timeOut) {
        List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
        int result = ProxyUtil.queryEMProcess(cmdCode, processes);
        if(0 != result) {
            logger.error("query EM Process failed, sendBroadcaseMessage will return!");
            return result;
        }

        return sendBroadcastMessage(cmdCode, processes, request, timeOut);
    }

    /**
     * Sends one asynchronous copy of the request to each process with msgType set to 1 and no
     * listener. Returns -2 for an empty list; otherwise the result starts at -1 and becomes 0 once
     * any send returns 0, so partial failure is not reported: sends returning 5, 0 and 7 give 0,
     * while all nonzero give -1.
     */
    protected int sendBroadcastMessage(int cmdCode, List<ProcessInfo> processes,
            FStruct request, int timeOut) {
        if (processes.isEmpty()) {
            logger.error("no EM Process support, CmdCode = " + cmdCode);
            return -2;
        }

        int errorCode;
        int result = -1;

        Iterator<ProcessInfo> iter = processes.iterator();
        while (iter.hasNext()) {
            ProcessInfo procInfo = iter.next();
            MSGHead head = MSGHeadBuilder.buildMSGHead(cmdCode, procInfo);
            // broadcast message type
            head.msgType = 1;
            // Each target gets the result of its own asnClone call rather than the shared request
            // object.
            errorCode = sendAsyncMessage(head, AsnCoder.asnClone(request), null, timeOut);
            if (0 == errorCode) {
                result = errorCode;
            }
        }

        return result;
    }

    /**
     * A nonzero receiverProcID means a single addressed process: the caller's own header is
     * changed to msgType 1 and sent directly. With receiverProcID 0 only msgHead.cmdCode is used,
     * and the broadcast goes to every process the lookup returns.
     */
    public int sendBroadcastMessage(MSGHead msgHead, FStruct request, int timeOut) {
        logger.info("sendBroadcastMessage, msgHead = " + msgHead);
        if ('\0' != msgHead.receiverProcID) {
            msgHead.msgType = 1;
            return sendAsyncMessage(msgHead, AsnCoder.asnClone(request), null, timeOut);
        }

        return sendBroadcastMessage(msgHead.cmdCode, request, timeOut);
    }

    public int sendBroadcastMessage(MSGHead msgHead, FStruct request) {
        return sendBroadcastMessage(msgHead, request, commService.getDefaultTimeOut());
    }

    public int sendBroadcastMessage(int cmdCode, FStruct request) {
        return sendBroadcastMessage(cmdCode, request, commService.getDefaultTimeOut());
    }

    /**
     * Registration is delegated to the adapter; the returned reference comes from it.
     */
    public IReceiverReference addMessageListener(int cmdCode, ILiteReceiver receiver) {
        return commService.addMessageListener(cmdCode, receiver);
    }

    /**
     * Builds the target list in one of three ways: a header naming both process ID and handle
     * yields exactly that process; an ID alone queries all its instances; no ID queries by command
     * code. A failed query returns null instead of a handle, so callers must check for it. Each
     * target gets a sub-request from MultiPkgUtil, and the factory receives the adapter, header,
     * sub-requests and receiver.
     */
    public AbstractMultiPkgCommHandle getAsyncCommHandle(MSGHead msgHead, FStruct request,
            AbstractMultiPkgReceiver receiver) {
        if (logger.isDebugEnabled()) {
            logger.debug("getAsyncCommHandle, msgHead = " + msgHead);
        }

        List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
        int result = 0;

        if ('\0' != msgHead.receiverProcID) {
            if ('\0' != msgHead.receiverProcHandle) {
                processes.add(new ProcessInfo(msgHead.receiverProcID, msgHead.receiverProcHandle));
            } else {
                result = ProxyUtil.queryAllEMProcess(msgHead.receiverProcID, processes);
                // 对于未启动的进程，CLCL返回成功的error code 0， 但是processes列表为空//
                if (0 == result && processes.isEmpty()) {
                    // The fallback entry keeps the header's handle, which is 0 in this branch.
                    processes.add(new ProcessInfo(msgHead.receiverProcID, msgHead.receiverProcHandle));
                }
            }
        } else {
            result = ProxyUtil.queryAllEMProcess(msgHead.cmdCode, processes);
        }

        if (0 != result) {
            logger.error("query process failed, result = " + result + ",msgHead = " + msgHead);
            return null;
        }

        List<MultiPkgRequest> subReqList = new ArrayList<MultiPkgRequest>(
                processes.size());
        MultiPkgUtil.addSubRequest(processes, request, subReqList);
        return MultiPkgCommHandleFactory.getCommHandle(commService, msgHead, subReqList, receiver,
                1, 2);
    }

    /**
     * Resolves targets exactly as getAsyncCommHandle does, then sets wait strategy 0 on the
     * handle; a null from a failed lookup is passed back unchanged.
     */
    public AbstractMultiPkgCommHandle getCommHandle(MSGHead msgHead, FStruct request,
            AbstractMultiPkgReceiver receiver) {
        AbstractMultiPkgCommHandle commHandle = getAsyncCommHandle(msgHead, request, receiver);
        if (null != commHandle) {
            commHandle.setWaitStrategy(0);
        }
        return commHandle;
    }

    /**
     * Replies go out as asynchronous sends with no listener attached; the return value is whatever
     * sendAsyncMessage gives.
     */
    public int sendResponseMessage(MSGHead msgHead, FStruct reponse, int timeOut) {
        return sendAsyncMessage(msgHead, reponse, null, timeOut);
    }

    public int sendResponseMessage(MSGHead msgHead, FStruct reponse) {
        return sendResponseMessage(msgHead, reponse, commService.getDefaultTimeOut());
    }

    /**
     * Looks up the comm service for the given process and casts it to CommHandle, which throws
     * ClassCastException if another type comes back, then toggles pausing on its dispatcher.
     */
    @Override
    public void pauseReceiveMessage(boolean isPauseReceive, ProcessInfo pro) {
        CommHandle comm=(CommHandle)MsgProxy.getCommService(pro);
        comm.getMsgDispatcher().setPauseReceive(isPauseReceive);
    }
}
