/*
 * Builds MultiPkgRequest entries and appends them to a caller-supplied list, one per target
 * process. Each entry wraps the result of AsnCoder.asnClone on the given request rather than the
 * request object itself.
 */
package com.huawei.communicate.multipkg.impl;

import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.multipkg.MultiPkgRequest;
import com.huawei.communicate.proxy.ProxyUtil;
import com.huawei.communicate.util.asn.AsnCoder;

import java.util.Iterator;
import java.util.List;

import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MultiPkgUtil
{
    private static Logger logger = LoggerFactory.getLogger(MultiPkgUtil.class);
    
    private MultiPkgUtil()
    {
    }
    
    /**
     * Resolves the target process for cmdCode and neID through ProxyUtil.queryEMProcess. On a
     * nonzero result it logs, returns that code and leaves the list unchanged; otherwise it
     * appends one entry tagged with neID and returns 0.
     */
    public static int addSubRequest(int cmdCode, int neID, FStruct request,
            List<MultiPkgRequest> subReqList)
    {
        ProcessInfo processInfo = new ProcessInfo();
        int result = ProxyUtil.queryEMProcess(cmdCode, neID, processInfo);
        if (0 != result)
        {
            logger.error("query EM process failed, cmdCode = " + cmdCode
                + " neID = " + neID);
            return result;
        }
        MultiPkgUtil.addSubRequest(processInfo, neID, request, subReqList);
        return 0;
    }

    /**
     * Also records neID on the sub-request through addNEID, which the overload without neID does
     * not.
     */
    public static void addSubRequest(ProcessInfo processInfo, int neID, FStruct request,
            List<MultiPkgRequest> subReqList)
    {
        MultiPkgRequest subReq = new MultiPkgRequest(
            AsnCoder.asnClone(request));
        subReq.setProcessInfo(processInfo);
        subReq.addNEID(neID);
        subReqList.add(subReq);
    }

    public static void addSubRequest(ProcessInfo processInfo, FStruct request,
            List<MultiPkgRequest> subReqList)
    {
        MultiPkgRequest subReq = new MultiPkgRequest(
            AsnCoder.asnClone(request));
        subReq.setProcessInfo(processInfo);
        subReqList.add(subReq);
    }

    /**
     * Appends one entry per process in iteration order; an empty process list adds nothing.
     */
    public static void addSubRequest(List<ProcessInfo> processes, 
            FStruct request, List<MultiPkgRequest> subReqList)
    {
        Iterator<ProcessInfo> iter = processes.iterator();
        while(iter.hasNext())
        {
            addSubRequest(iter.next(), request, subReqList);
        }
    }
}
