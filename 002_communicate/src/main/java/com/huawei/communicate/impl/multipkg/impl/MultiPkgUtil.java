package com.huawei.communicate.impl.multipkg.impl;

import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.multipkg.MultiPkgRequest;
import com.huawei.communicate.proxy.ProxyUtil;
import com.huawei.communicate.util.asn.AsnCoder;

import java.util.Iterator;
import java.util.List;

import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi instruction utility
 */
public final class MultiPkgUtil
{
    private static Logger logger = LoggerFactory.getLogger(MultiPkgUtil.class);

    private MultiPkgUtil()
    {
        
    }
    
    /**
     * Add subinstruction uses network element ID
     * @param cmdCode instruction code
     * @param neID network element ID
     * @param request instruction content
     * @param subReqList subinstruction set
     * @return result
     */
    public static int addSubRequest(int cmdCode, int neID, FStruct request, List<MultiPkgRequest> subReqList)
    {
        ProcessInfo processInfo = new ProcessInfo();
        int result = ProxyUtil.queryEMProcess(cmdCode, neID, processInfo);
        if (0 != result){
            logger.error("query EM process failed, cmdCode = " + cmdCode + " neID = " + neID);
            return result;
        }
        addSubRequest(processInfo, neID, request, subReqList);
        
        return 0;
    }
    
    /**
     * Add subinstruction uses process information
     * @param processInfo process information
     * @param neID network element ID
     * @param request  instruction content
     * @param subReqList subinstruction set
     */
    public static void addSubRequest(ProcessInfo processInfo, int neID, FStruct request,
            List<MultiPkgRequest> subReqList)
    {
        MultiPkgRequest subReq = new MultiPkgRequest(AsnCoder.asnClone(request));
        subReq.setProcessInfo(processInfo);
        subReq.addNEID(neID);
        subReqList.add(subReq);
    }
    
    /**
     * Add subinstruction uses process information
     * @param processInfo process information
     * @param request  instruction content
     * @param subReqList subinstruction set
     */
    public static void addSubRequest(ProcessInfo processInfo, FStruct request, List<MultiPkgRequest> subReqList)
    {
        MultiPkgRequest subReq = new MultiPkgRequest(AsnCoder.asnClone(request));
        subReq.setProcessInfo(processInfo);
        subReqList.add(subReq);
    }
    
    /**
     * Add subinstruction uses process set
     * @param processes process information set
     * @param request instruction content
     * @param subReqList subinstruction set
     */
    public static void addSubRequest(List<ProcessInfo> processes, FStruct request, List<MultiPkgRequest> subReqList)
    {
        Iterator<ProcessInfo> iter = processes.iterator();
        while (iter.hasNext()) {
            addSubRequest(iter.next(), request, subReqList);
        }
    }
    
    /**
     * Get process information through process ID
     * @param emID process ID
     * @return process information
     */
    public static ProcessInfo getProcByEmID(String emID)
    {
        int hashCode = emID.hashCode();
        byte[] codeBytes = CommUtil.intToBytes(hashCode);
        char procID = CommUtil.bytesToChar(codeBytes[0], codeBytes[1]);
        char procHandel = CommUtil.bytesToChar(codeBytes[2], codeBytes[3]);
        
        return new ProcessInfo(procID, procHandel, emID);
    }
}
