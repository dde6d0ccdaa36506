/*
 * Gives callers one entry point for talking to network elements, either as single messages or as
 * multi-package communication handles. The single-message methods build a message head from the
 * command code and NE id. They then pass it to the superclass overloads, filling in the adapter's
 * default timeout when the caller gives none. The handle methods build sub-requests, either for
 * one NE via an EM-process lookup or through a package splitter, and pass them to
 * MultiPkgCommHandleFactory. The getCommHandle variants reuse the getAsyncCommHandle variants and
 * then set the wait strategy on the handle they return.
 */
package com.huawei.communicate.proxy.impl;

import com.huawei.communicate.core.AbstractMsgService;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.impl.multipkg.impl.DefaultPkgSplitter;
import com.huawei.communicate.impl.multipkg.impl.MultiPkgCommHandleFactory;
import com.huawei.communicate.impl.multipkg.impl.MultiPkgUtil;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.multipkg.IPkgSplitter;
import com.huawei.communicate.multipkg.MultiPkgRequest;
import com.huawei.communicate.proxy.ICommServiceAdapter;
import com.huawei.communicate.proxy.IProxyService;
import com.huawei.communicate.proxy.MSGHeadBuilder;
import com.huawei.communicate.proxy.ProxyUtil;

import java.util.ArrayList;
import java.util.List;

import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***************************************************************************
 * 
 * 类功能描述    网管服务类
 ***************************************************************************/
public class NEProxyService extends AbstractMsgService implements IProxyService
{
    private static Logger logger = LoggerFactory.getLogger(NEProxyService.class);
    
    // ----------------------------------------------------------------------
    // <br>功能简述：构造函数
    // ----------------------------------------------------------------------
    public NEProxyService(ICommServiceAdapter commService)
    {
        // The superclass keeps the adapter, and every method below reads it back as commService,
        // both for default timeouts and when creating handles.
        super(commService);
    }
    
    @Override
    public int sendMessage(int cmdCode, int neID, FStruct request, FStruct response, int timeOut)
    {
        // The head is built from only the command code and NE id, then handed to the inherited
        // MSGHead overload, whose return code is passed straight back.
        return sendMessage(MSGHeadBuilder.buildMSGHead(cmdCode, neID), request, response, timeOut);
    }
    
    @Override
    public int sendMessage(int cmdCode, int neID, FStruct request, FStruct response)
    {
        // With no timeout given, the adapter's default is used, so this call takes the same path
        // as the explicit-timeout overload.
        return sendMessage(cmdCode, neID, request, response, commService.getDefaultTimeOut());
    }
    
    @Override
    public int sendAsyncMessage(int cmdCode, int neID, FStruct request, MSGListener listener, int timeOut)
    {
        // This is the asynchronous counterpart of sendMessage: the same head building, but the
        // listener is passed on instead of a response struct.
        return sendAsyncMessage(MSGHeadBuilder.buildMSGHead(cmdCode, neID), request, listener, timeOut);
    }
    
    @Override
    public int sendAsyncMessage(int cmdCode, int neID, FStruct request, MSGListener listener)
    {
        // The default timeout is filled in here the same way as in the synchronous overload.
        return sendAsyncMessage(cmdCode, neID, request, listener,commService.getDefaultTimeOut());
    }
    
    @Override
    public AbstractMultiPkgCommHandle getAsyncCommHandle(int cmdCode, int neID, FStruct request,
            AbstractMultiPkgReceiver receiver)
    {
        ProcessInfo processInfo = new ProcessInfo();
        
        // queryEMProcess fills processInfo, and any nonzero result counts as failure; callers must
        // then handle a null handle.
        int result = ProxyUtil.queryEMProcess(cmdCode, neID, processInfo);
        
        if (0 != result)
        {
            logger.error("query EM process failed, cmdCode = " + cmdCode + " neID = " + neID);
            return null;
        }
        
        // The list is sized for the single NE that this overload targets.
        List<MultiPkgRequest> subReqList = new ArrayList<MultiPkgRequest>(1);
        
        MultiPkgUtil.addSubRequest(processInfo, neID, request, subReqList);
        
        // This head is built from the queried processInfo rather than from the NE id, unlike the
        // plain sendMessage path.
        MSGHead head = MSGHeadBuilder.buildMSGHead(cmdCode, processInfo);
        
        // The last argument is fixed at 0 here, whereas the splitter overload passes the caller's
        // cmdStrategy in that position.
        AbstractMultiPkgCommHandle commHandle = MultiPkgCommHandleFactory.getCommHandle(commService,
                head,
                subReqList,
                receiver,
                1,
                0);
        
        logger.info("getAsyncCommHandle()|commHandle = " + commHandle + " cmdCode=" + cmdCode + " neID = "
                + neID + "  receiver = " + receiver);
        
        return commHandle;
    }
    
    
    @Override
    public AbstractMultiPkgCommHandle getAsyncCommHandle(int cmdCode, FStruct request,
            AbstractMultiPkgReceiver receiver, IPkgSplitter splitter, int cmdStrategy)
    {
        MSGHead head = MSGHeadBuilder.createMSGHead(cmdCode);
        
        // The head goes to the splitter before the request is split, and the same head object is
        // then given to the factory.
        splitter.setMSGHead(head);
        
        List<MultiPkgRequest> subReqList = splitter.getSubRequestlst(request);
        
        // Only null is treated as a split failure; an empty list still goes on to the factory.
        if (null == subReqList)
        {
            logger.error("split pkg failed, cmdCode = " + cmdCode + " request = " + request + "splitter = "
                    + splitter.getClass().getName());
            return null;
        }
        
        AbstractMultiPkgCommHandle commHandle = MultiPkgCommHandleFactory.getCommHandle(commService,
                head,
                subReqList,
                receiver,
                1,
                cmdStrategy);
        
        logger.info("getAsyncCommHandle()|commHandle = " + commHandle + " cmdCode=" + cmdCode + " splitter = "
                + splitter + " receiver = " + receiver + " cmdStrategy = " + cmdStrategy);
        
        return commHandle;
    }
    
    @Override
    public AbstractMultiPkgCommHandle getAsyncCommHandle(int cmdCode, FStruct request,
            AbstractMultiPkgReceiver receiver, List<?> neObjList, String neIDName, int cmdStrategy)
    {
        // The same cmdStrategy reaches both the default splitter and, through the delegated call,
        // the factory.
        IPkgSplitter splitter = new DefaultPkgSplitter(neObjList, neIDName, cmdStrategy);
        
        return getAsyncCommHandle(cmdCode, request, receiver, splitter, cmdStrategy);
    }
    
    @Override
    public AbstractMultiPkgCommHandle getCommHandle(int cmdCode, int neID, FStruct request,
            AbstractMultiPkgReceiver receiver)
    {
        // This reuses the single-NE async path; a failed EM-process lookup yields null, which is
        // returned as is without touching the wait strategy.
        AbstractMultiPkgCommHandle commHandle = getAsyncCommHandle(cmdCode,
                neID,
                request,
                receiver);
        
        if (null != commHandle)
        {
            // Setting the wait strategy to 0 is the only difference from the async handle.
            commHandle.setWaitStrategy(0);
        }
        
        return commHandle;
    }
    
    @Override
    public AbstractMultiPkgCommHandle getCommHandle(int cmdCode, FStruct request,
            AbstractMultiPkgReceiver receiver, List<?> neObjList, String neIDName, int cmdStrategy)
    {
        // This goes through the default-splitter async path, so a failed split also comes back as
        // null here.
        AbstractMultiPkgCommHandle commHandle = getAsyncCommHandle(cmdCode,
                request,
                receiver,
                neObjList,
                neIDName,
                cmdStrategy);
        
        if (null != commHandle)
        {
            commHandle.setWaitStrategy(0);
        }
        
        return commHandle;
    }
    
    @Override
    public AbstractMultiPkgCommHandle getCommHandle(int cmdCode, FStruct request,
            AbstractMultiPkgReceiver receiver, IPkgSplitter splitter, int cmdStrategy)
    {
        // This is the caller-supplied-splitter variant; as in the other two getCommHandle
        // overloads, the wait strategy is set only on a non-null handle.
        AbstractMultiPkgCommHandle commHandle = getAsyncCommHandle(cmdCode,
                request,
                receiver,
                splitter,
                cmdStrategy);
        
        if (null != commHandle)
        {
            commHandle.setWaitStrategy(0);
        }
        
        return commHandle;
    }
}
