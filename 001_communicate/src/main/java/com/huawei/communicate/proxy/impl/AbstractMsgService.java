/*
 * Sends messages through an ICommServiceAdapter supplied once at construction and shared with
 * subclasses. Synchronous, asynchronous, broadcast and response sends all end in the adapter's
 * sendMessage or sendAsyncMessage. Shorter overloads fill in the adapter's default timeout or
 * build a head from a command code. Broadcasts and multi-package handles first resolve target
 * processes through ProxyUtil. They then either send one async copy per process or pass one
 * sub-request per process to MultiPkgCommHandleFactory.
 */
package com.huawei.communicate.proxy.impl;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGSyncReceiver;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.multipkg.MultiPkgRequest;
import com.huawei.communicate.multipkg.impl.MultiPkgCommHandleFactory;
import com.huawei.communicate.multipkg.impl.MultiPkgUtil;
import com.huawei.communicate.proxy.ICommServiceAdapter;
import com.huawei.communicate.proxy.IMsgService;
import com.huawei.communicate.proxy.MSGHeadBuilder;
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

abstract class AbstractMsgService implements IMsgService {

    private static Logger logger = LoggerFactory.getLogger(AbstractMsgService.class);

    protected ICommServiceAdapter commService;

    /**
     * Rejecting a null adapter here lets every other method dereference commService without
     * checking it.
     */
    public AbstractMsgService(ICommServiceAdapter commService) {
        if (null == commService) {
            logger.error("commService can not be null");
            throw new IllegalArgumentException("commService can not be null");
        }
        this.commService = commService;

    }

    /**
     * Timeouts are passed to the adapter unchanged; CommServiceAdapterImpl reads them as seconds.
     */
    public int sendMessage(MSGHead msgHead, FStruct request, MSGSyncReceiver recv, int tiemOut) {
        return this.commService.sendMessage(msgHead, request, recv, tiemOut);
    }

    public int sendMessage(MSGHead msgHead, FStruct request, MSGSyncReceiver recv) {
        return this.sendMessage(msgHead, request, recv, this.commService.getDefaultTimeOut());
    }

    public int sendMessage(MSGHead msgHead, FStruct request, FStruct response, int timeOut) {
        // Each call gets its own receiver for the reply. The send result and that receiver go to
        // AsnCoder.deserializeIfOK, whose return value becomes this method's result.
        MSGSyncReceiver receiver = new MSGSyncReceiver();
        int result = this.sendMessage(msgHead, request, receiver, timeOut);
        return AsnCoder.deserializeIfOK(result, receiver, response);
    }

    public int sendMessage(MSGHead msgHead, FStruct request, FStruct response) {
        return this.sendMessage(msgHead, request, response, this.commService.getDefaultTimeOut());
    }

    public int sendMessage(int cmdCode, FStruct request, FStruct response, int timeOut) {
        // The head carries only the command code, so routing is left to whatever MSGHeadBuilder
        // puts in it.
        return this.sendMessage(MSGHeadBuilder.buildMSGHead(cmdCode), request, response, timeOut);
    }

    public int sendMessage(int cmdCode, FStruct request, FStruct response) {
        return this.sendMessage(cmdCode, request, response, this.commService.getDefaultTimeOut());
    }

    public int sendAsyncMessage(MSGHead msgHead, FStruct request, MSGListener listener, int timeOut) {
        return this.commService.sendAsyncMessage(msgHead, request, listener, timeOut);
    }

    public int sendAsyncMessage(MSGHead msgHead, FStruct request, MSGListener listener) {
        return this.sendAsyncMessage(msgHead, request, listener, this.commService.getDefaultTimeOut());
    }

    public int sendAsyncMessage(int cmdCode, FStruct request, MSGListener listener, int timeOut) {
        return this.sendAsyncMessage(MSGHeadBuilder.buildMSGHead(cmdCode), request, listener, timeOut);
    }

    public int sendAsyncMessage(int cmdCode, FStruct request, MSGListener listener) {
        return this.sendAsyncMessage(cmdCode, request, listener, this.commService.getDefaultTimeOut());
    }

    /**
     * A nonzero query result is returned as is and nothing is sent; otherwise the resolved list is
     * fanned out.
     */
    public int sendBroadcastMessage(int cmdCode, FStruct request, int timeOut) {
        List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
        int result = ProxyUtil.queryAllEMProcess(cmdCode, processes);
        if (0 != result) {
            logger.error("query EM Process failed, sendBroadcaseMessage will return!");
            return result;
        }

        return sendBroadcastMessage(cmdCode, processes, request, timeOut);

    }

    /**
     * 广播给某个进程或者某类进程
     */
    protected int sendBroadcastMessage(int cmdCode, List<ProcessInfo> processes, FStruct request, int timeOut) {

        // An empty target list returns -2 without sending anything.
        if (processes.isEmpty()) {
            logger.error("no EM Process support, CmdCode = ".concat(String.valueOf(cmdCode)));
            return -2;
        }

        Iterator<ProcessInfo> iter = processes.iterator();
        // The result starts at -1 and becomes 0 once any send returns 0, so other error codes are
        // dropped. For example, sends returning -2, 0 and -3 give 0, while -2 and -3 give -1.
        int result = -1;
        while (iter.hasNext()) {
            ProcessInfo procInfo = iter.next();

            MSGHead head = MSGHeadBuilder.buildMSGHead(cmdCode, procInfo);
            // Each fan-out head gets msgType 1; the single-target path in the MSGHead overload
            // sends the caller's head without setting it.
            head.msgType = 1;
            // Each target is sent AsnCoder.asnClone(request) rather than the request object
            // itself, with a null listener because no reply is handled.
            int errorCode = sendAsyncMessage(head, AsnCoder.asnClone(request), null, timeOut);
            if (0 == errorCode) {
                result = errorCode;
            }

        }
        return result;

    }

    public int sendBroadcastMessage(MSGHead msgHead, FStruct request, int timeOut) {
        logger.info("sendBroadcastMessage, msgHead = ".concat(String.valueOf(msgHead)));
        // 如果指定了进程ID
        if ('\0' != msgHead.receiverProcID) {
            return sendAsyncMessage(msgHead, request, null, timeOut);
        }

        return sendBroadcastMessage(msgHead.cmdCode, request, timeOut);
    }

    public int sendBroadcastMessage(MSGHead msgHead, FStruct request) {
        return sendBroadcastMessage(msgHead, request, this.commService.getDefaultTimeOut());
    }

    public int sendBroadcastMessage(int cmdCode, FStruct request) {
        return sendBroadcastMessage(cmdCode, request, this.commService.getDefaultTimeOut());
    }

    public IReceiverReference addMessageListener(int cmdCode, ILiteReceiver receiver) {
        return this.commService.addMessageListener(cmdCode, receiver);
    }

    /**
     * Targets are chosen in three cases. With both ProcID and handle set, one ProcessInfo is built
     * and no query runs. With only ProcID set, processes are queried by ProcID. Otherwise they are
     * queried by cmdCode. Any nonzero query result returns null.
     */
    public AbstractMultiPkgCommHandle getAsyncCommHandle(MSGHead msgHead, FStruct request,
            AbstractMultiPkgReceiver receiver) {
        if (logger.isDebugEnabled()) {
            logger.debug("getAsyncCommHandle, msgHead = ".concat(String.valueOf(msgHead)));
        }
        List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
        int result = 0;

        // 如果指定了进程ID
        if ('\0' != msgHead.receiverProcID) {
            // 如果指定了进程handle
            if ('\0' != msgHead.receiverProcHandle) {
                processes.add(new ProcessInfo(Character.valueOf(msgHead.receiverProcID), Character
                        .valueOf(msgHead.receiverProcHandle)));
            }
            // 如果只指定了ProcID
            else {
                result = ProxyUtil.queryAllEMProcess(msgHead.receiverProcID, processes);

                // 如果没有查到，那么就看看是不是本进程就支持
                if (0 == result && processes.isEmpty()) {
                    processes.add(new ProcessInfo(Character.valueOf(msgHead.receiverProcID), Character
                            .valueOf(msgHead.receiverProcHandle)));
                }
            }

        }

        // 如果只指定了cmdCode
        else {
            result = ProxyUtil.queryAllEMProcess(msgHead.cmdCode, processes);
        }

        if (0 != result) {
            logger.error("query process failed, result = ".concat(String.valueOf(result)).concat(",msgHead = ")
                    .concat(String.valueOf(msgHead)));
            return null;
        }

        // The cmdCode path does not check for an empty list, so it can reach the factory with no
        // sub-requests.
        List<MultiPkgRequest> subReqList = new ArrayList<MultiPkgRequest>(processes.size());
        MultiPkgUtil.addSubRequest(processes, request, subReqList);

        // The fixed arguments 1 and 2 go to the factory as is; NEProxyService passes 1 with 0 or a
        // caller-given strategy instead.
        AbstractMultiPkgCommHandle commHandle = MultiPkgCommHandleFactory.getCommHandle(this.commService, msgHead,
                subReqList, receiver, 1, 2);

        return commHandle;
    }

    /**
     * It differs from getAsyncCommHandle only by setting wait strategy 0 on a non-null handle; a
     * failed lookup still returns null.
     */
    public AbstractMultiPkgCommHandle getCommHandle(MSGHead msgHead, FStruct request, AbstractMultiPkgReceiver receiver) {
        AbstractMultiPkgCommHandle commHandle = getAsyncCommHandle(msgHead, request, receiver);

        if (null != commHandle) {
            commHandle.setWaitStrategy(0);
        }

        return commHandle;
    }

    public int sendResponseMessage(MSGHead msgHead, FStruct reponse, int timeOut) {
        // A response is an async send on the caller's head with no listener.
        return sendAsyncMessage(msgHead, reponse, null, timeOut);
    }

    public int sendResponseMessage(MSGHead msgHead, FStruct reponse) {
        return sendResponseMessage(msgHead, reponse, this.commService.getDefaultTimeOut());
    }

}
