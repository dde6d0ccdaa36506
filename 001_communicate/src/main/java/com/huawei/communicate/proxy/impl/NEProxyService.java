/*
 * Adds NE-addressed sending on top of AbstractMsgService; its overloads build a head from command
 * code and NE ID and reuse the inherited send paths. Multi-package handles come from
 * MultiPkgCommHandleFactory in one of three ways. They are built for one EM process resolved from
 * command and NE, from a caller-given IPkgSplitter, or from a DefaultPkgSplitter made from an NE
 * object list and key name. Each getCommHandle variant wraps the matching getAsyncCommHandle and
 * sets wait strategy 0 on a non-null result.
 */
package com.huawei.communicate.proxy.impl;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.multipkg.IPkgSplitter;
import com.huawei.communicate.multipkg.MultiPkgRequest;
import com.huawei.communicate.multipkg.impl.DefaultPkgSplitter;
import com.huawei.communicate.multipkg.impl.MultiPkgCommHandleFactory;
import com.huawei.communicate.multipkg.impl.MultiPkgUtil;
import com.huawei.communicate.proxy.ICommServiceAdapter;
import com.huawei.communicate.proxy.IProxyService;
import com.huawei.communicate.proxy.MSGHeadBuilder;
import com.huawei.communicate.proxy.ProxyUtil;

import java.util.ArrayList;
import java.util.List;

import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 可以按ne代理转发的消息提供的接口
 */
public class NEProxyService extends AbstractMsgService implements IProxyService {

    private static Logger logger = LoggerFactory.getLogger(NEProxyService.class);

    public NEProxyService(ICommServiceAdapter commService) {
        super(commService);
    }

    /**
     * The NE-specific head then goes through the inherited path: send with a fresh receiver, then
     * decode the reply into response.
     */
    public int sendMessage(int cmdCode, int neID, FStruct request, FStruct response, int timeOut) {
        return this.sendMessage(MSGHeadBuilder.buildMSGHead(cmdCode, neID), request, response, timeOut);
    }

    public int sendMessage(int cmdCode, int neID, FStruct request, FStruct response) {
        return sendMessage(cmdCode, neID, request, response, this.commService.getDefaultTimeOut());

    }

    /**
     * This uses the same head construction as the synchronous form, but the inherited async path
     * delivers replies to the listener instead.
     */
    public int sendAsyncMessage(int cmdCode, int neID, FStruct request, MSGListener listener, int timeOut) {
        return this.sendAsyncMessage(MSGHeadBuilder.buildMSGHead(cmdCode, neID), request, listener, timeOut);
    }

    public int sendAsyncMessage(int cmdCode, int neID, FStruct request, MSGListener listener) {
        return sendAsyncMessage(cmdCode, neID, request, listener, this.commService.getDefaultTimeOut());
    }

    public AbstractMultiPkgCommHandle getAsyncCommHandle(int cmdCode, int neID, FStruct request,
            AbstractMultiPkgReceiver receiver) {
        ProcessInfo processInfo = new ProcessInfo();

        // One process is resolved for this command and NE; a nonzero result returns null and
        // nothing is built.
        int result = ProxyUtil.queryEMProcess(cmdCode, neID, processInfo);
        if (0 != result) {

            logger.error("query EM process failed, cmdCode = ".concat(String.valueOf(cmdCode))
                    .concat(" neID = ").concat(String.valueOf(neID)));
            return null;
        }

        List<MultiPkgRequest> subReqList = new ArrayList<MultiPkgRequest>(1);

        // The single sub-request carries neID alongside the resolved process, and the head is
        // built from that process rather than from neID.
        MultiPkgUtil.addSubRequest(processInfo, neID, request, subReqList);
        MSGHead head = MSGHeadBuilder.buildMSGHead(cmdCode, processInfo);

        // Factory arguments 1 and 0 are fixed here, unlike the splitter overloads, which pass the
        // caller's cmdStrategy.
        return MultiPkgCommHandleFactory.getCommHandle(this.commService, head, subReqList, receiver, 1, 0);
    }

    public AbstractMultiPkgCommHandle getAsyncCommHandle(int cmdCode, FStruct request,
            AbstractMultiPkgReceiver receiver, IPkgSplitter splitter, int cmdStrategy) {
        // The head is handed to the splitter before splitting, and the same head object then goes
        // to the factory.
        MSGHead head = MSGHeadBuilder.createMSGHead(cmdCode);
        splitter.setMSGHead(head);
        List<MultiPkgRequest> subReqList = splitter.getSubRequestlst(request);
        // Only a null list counts as failure here; an empty list is passed on to the factory.
        if (null == subReqList) {
            logger.error("split pkg failed, cmdCode = ".concat(String.valueOf(cmdCode)).concat(" request = ")
                    .concat(String.valueOf(request)).concat("splitter = ").concat(splitter.getClass().getName()));
            return null;
        }

        return MultiPkgCommHandleFactory.getCommHandle(this.commService, head, subReqList, receiver, 1, cmdStrategy);
    }

    /**
     * 获取 支持拆包的异步通信桥
     *
     * @param cmdCode
     *            命令号
     * @param request
     *            请求数据
     * @param receiver
     *            回包接收器
     * @param neObjList
     *            透传拆包控制的neing 列表
     * @param neIDName
     *            透拆包key
     * @param cmdStrategy
     *            策略
     */
    public AbstractMultiPkgCommHandle getAsyncCommHandle(int cmdCode, FStruct request,
            AbstractMultiPkgReceiver receiver, List neObjList, String neIDName, int cmdStrategy) {
        // The same cmdStrategy value goes into DefaultPkgSplitter and, through the splitter
        // overload, into the factory.
        IPkgSplitter splitter = new DefaultPkgSplitter(neObjList, neIDName, cmdStrategy);

        return getAsyncCommHandle(cmdCode, request, receiver, splitter, cmdStrategy);
    }

    public AbstractMultiPkgCommHandle getCommHandle(int cmdCode, int neID, FStruct request,
            AbstractMultiPkgReceiver receiver) {
        // A failed process query leaves commHandle null, which is returned without setting a wait
        // strategy.
        AbstractMultiPkgCommHandle commHandle = getAsyncCommHandle(cmdCode, neID, request, receiver);

        if (null != commHandle) {
            commHandle.setWaitStrategy(0);
        }

        return commHandle;

    }

    /**
     * 获取 支持拆包的同步通信桥
     *
     * @param cmdCode
     *            命令号
     * @param request
     *            请求数据
     * @param receiver
     *            回包接收器
     * @param neObjList
     *            透传拆包控制的neing 列表
     * @param neIDName
     *            透拆包key
     * @param cmdStrategy
     *            策略
     */
    public AbstractMultiPkgCommHandle getCommHandle(int cmdCode, FStruct request, AbstractMultiPkgReceiver receiver,
            List neObjList, String neIDName, int cmdStrategy) {
        // Unlike the async form, the handle gets wait strategy 0; a null from a failed split is
        // passed through.
        AbstractMultiPkgCommHandle commHandle = getAsyncCommHandle(cmdCode, request, receiver, neObjList, neIDName,
                cmdStrategy);

        if (null != commHandle) {
            commHandle.setWaitStrategy(0);
        }

        return commHandle;
    }

    public AbstractMultiPkgCommHandle getCommHandle(int cmdCode, FStruct request, AbstractMultiPkgReceiver receiver,
            IPkgSplitter splitter, int cmdStrategy) {
        // This matches the list-based variant but uses the caller's splitter, so the splitter's
        // own settings decide the sub-requests.
        AbstractMultiPkgCommHandle commHandle = getAsyncCommHandle(cmdCode, request, receiver, splitter, cmdStrategy);
        if (null != commHandle) {
            commHandle.setWaitStrategy(0);
        }

        return commHandle;
    }

}
