/*
 * Splits one request into per-process sub requests (MultiPkgRequest) based on the NE objects given
 * at construction. getSubRequestlst picks a path by how many NE objects there are: none broadcasts
 * using the process ID and handle in msgHead, one targets the process found for that NE, and
 * several are grouped by process either in list order (cmdStrategy 0) or per process regardless of
 * order (1 or 2). NE IDs come from getNEID, which takes numbers as they are and reads FStruct
 * fields by reflection. The grouping paths clear and refill neObjList, the very list passed to the
 * constructor, so its contents change while requests are built.
 */
package com.huawei.communicate.multipkg.impl;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.multipkg.MultiPkgRequest;
import com.huawei.communicate.multipkg.PkgSplitterAdapter;
import com.huawei.communicate.proxy.ProxyUtil;
import com.huawei.communicate.util.asn.AsnCoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPkgSplitter extends PkgSplitterAdapter
{
    private static final String STARDAND_NEID = "neID";
    
    private static Logger logger = LoggerFactory.getLogger(DefaultPkgSplitter.class);
    
    /**
     * Field name read from FStruct NE objects; may be dotted, as "a.b.neID", to reach a field
     * nested inside other FStruct fields.
     */
    private String neIDName = STARDAND_NEID;
    
    //私有变量，专业处理分发结构内部的变量名“xx.xx.neID”具体解析时使用
    private int index = 0;
    
    private static final String POINT = ".";
    
    /**
     * 0 selects ordered grouping, 1 and 2 select parallel grouping; any other value makes the
     * multi-NE path return null.
     */
    private int cmdStrategy;
    
    /**
     * Stored by reference, not copied; getOrderReqlst and getParallelReqlst clear and refill this
     * same list, so the caller sees its contents change.
     */
    private List neObjList;
    
    // 构造器
    public DefaultPkgSplitter(List neObjList, String neIDName, int cmdStrategy)
    {
        // A null name keeps the default "neID".
        if (null != neIDName)
        {
            this.neIDName = neIDName;
        }
        this.cmdStrategy = cmdStrategy;
        this.neObjList = neObjList;
    }
    
    /**
     * Returns null when neObjList is null or when the chosen path fails, so callers must check for
     * null before using the list.
     */
    public List<MultiPkgRequest> getSubRequestlst(FStruct request)
    {
        if (null == neObjList)
        {
            logger.error("The request isn't a valid neCommand with class = "
                + request.getClass().getName());
            return null;
        }
        
        List<MultiPkgRequest> subReqList = null;
        
        // No NE objects means no target was named, so the request goes to every matching EM
        // process.
        if (neObjList.isEmpty())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("The size of the objList is 0, send the request to all the ems with procID->!"
                    + (int)msgHead.receiverProcID);
            }
            subReqList = getALLReqList(msgHead, request);
        }
        else if (1 == neObjList.size())
        {
            subReqList = getOneReq(request);
        }
        else
        {
            // 多个网元对象的处理策略
            subReqList = dealWithMultiNEReq(msgHead.cmdCode, request);
        }
        
        // The size is logged only for a non-null result, since the failure paths return null.
        if (subReqList != null) {
            logger.info("getSubRequestlst size = " + subReqList.size());
        }
        return subReqList;
    }
    
    /**
     * 发送给一个EM
     * 
     * @param request
     * @return
     */
    private List<MultiPkgRequest> getOneReq(FStruct request)
    {
        // Any nonzero result from MultiPkgUtil.addSubRequest discards the list and returns null,
        // so a partial list is never returned.
        List<MultiPkgRequest> subReqList = new ArrayList<MultiPkgRequest>();
        Object operNE = neObjList.get(0);
        // A NE object that is neither a Number nor a readable FStruct yields -1, which is still
        // passed on as the NE ID.
        int neID = getNEID(operNE);
        int result = MultiPkgUtil.addSubRequest(msgHead.cmdCode, neID, request, subReqList);
        if (0 != result)
        {
            logger.error("query EM process failed, cmdCode = " + msgHead.cmdCode
                + " neID = " + neID);
            return null;
        }
        return subReqList;
    }
    
    /**
     * Builds the sub requests according to the receiver process of msgHead:
     * 1. receiver process ID is NULL: send msg to all EM processes for the command code
     * 2. receiver process ID is set but handle is NULL: send msg to all EM processes with that process ID
     * 3. both are set: send msg to the EM identified by process ID and process handle
     * 
     * @param msgHead
     * @param request
     * @return List<MultiPkgRequest> subReqList
     */
    private List<MultiPkgRequest> getALLReqList(MSGHead msgHead, FStruct request)
    {
        
        List<MultiPkgRequest> subReqList = new ArrayList<MultiPkgRequest>();
        int result;
        
        // The process ID and handle are chars, and '\0' means unset. An ID with no handle targets
        // every EM process with that ID; an ID with a handle targets exactly that one process.
        if ('\0' != msgHead.receiverProcID)
        {
            if ('\0' == msgHead.receiverProcHandle)
            {
                List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
                result = ProxyUtil.queryAllEMProcess(msgHead.receiverProcID,
                    processes);
                if (0 != result)
                {
                    logger.error("query EM Process failed, getALLReqList will return!");
                    return null;
                }
                MultiPkgUtil.addSubRequest(processes, request, subReqList);
            }
            else
            {
                ProcessInfo procInfo = new ProcessInfo(Character.valueOf(
                    msgHead.receiverProcID), Character.valueOf(
                    msgHead.receiverProcHandle));
                MultiPkgUtil.addSubRequest(procInfo, request, subReqList);
            }
        }
        else
        {
            List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
            // With no process ID, the processes are looked up by the command code instead.
            result = ProxyUtil.queryAllEMProcess(msgHead.cmdCode, processes);
            if (0 != result)
            {
                logger.error("getALLReqList() \t query em process failed");
                return null;
            }
            MultiPkgUtil.addSubRequest(processes, request, subReqList);
        }
        
        return subReqList;
    }
    
    /**
     * 根据业务策略，分发多个请求
     * 业务策略为：按顺序业务与并行业务 如果是按顺序业务则分发并按发送给不同的EM，顺序执行 如果是并行业务则分发并行执行
     */
    private List<MultiPkgRequest> dealWithMultiNEReq(int cmdcode, FStruct request)
    {
        List<MultiPkgRequest> subReqList = null;
        
        switch (cmdStrategy)
        {
            case 0 :
                // 按照网元对象顺序分发
                subReqList = getOrderReqlst(cmdcode, request);
                break;
            case 1 :
            case 2 :
                // 并行业务： 获得并行请求
                subReqList = getParallelReqlst(request);
                break;
            default :
                logger.error("dealWithMultiNEReq: Can not support this cmdStrategy:" + cmdStrategy);
        }
        return subReqList;
    }
    
    /**
     * 并发分发
     * 
     * @param request 请求数据
     * @return {@link List<MultiPkgRequest>}
     */
    private List<MultiPkgRequest> getParallelReqlst(FStruct request)
    {
        List<MultiPkgRequest> subReqList = null;
        // If every NE lookup fails the map is empty, and the method returns null rather than an
        // empty list.
        Map<ProcessInfo, List> proInfoMap = getProcInfoMap();
        if (proInfoMap.isEmpty())
        {
            logger.error("getParallelReqlst() failed when getProcInfoMap()");
            return null;
        }
        subReqList = new ArrayList<MultiPkgRequest>(proInfoMap.size());
        // HashMap iteration order is unspecified, so the order of sub requests does not follow the
        // order of neObjList.
        Iterator<Map.Entry<ProcessInfo, List>> iter = proInfoMap.entrySet()
            .iterator();
        // 顺便把objList给填了
        while (iter.hasNext())
        {
            // neObjList is rebuilt for each group, so after the loop it holds only the NE objects
            // of the last group handled.
            neObjList.clear();
            Map.Entry<ProcessInfo, List> entry = iter.next();
            ProcessInfo processInfo = entry.getKey();
            List neIDLst = entry.getValue();
            MultiPkgRequest subReq = new MultiPkgRequest();
            subReq.setProcessInfo(processInfo);
            for (int i = 0; i < neIDLst.size(); i++)
            {
                Object objNE = neIDLst.get(i);
                neObjList.add(objNE);
                subReq.addNEID(getNEID(objNE));
            }            
            // Each sub request gets its own clone of the request, so the sub requests do not share
            // one request object.
            subReq.setAsnReq(AsnCoder.asnClone(request));
            subReqList.add(subReq);
        }
        
        return subReqList;
    }
    
    /**
     * Returns a shallow copy of neObjList. Only Vector, ArrayList and LinkedList are supported;
     * any other List type throws IllegalArgumentException.
     */
    private List cloneNeObjList()
    {
        if (neObjList instanceof Vector)
        {
            return (List) ((Vector) neObjList).clone();
        }
        else if (neObjList instanceof ArrayList)
        {
            return (List) ((ArrayList) neObjList).clone();
        }
        else if (neObjList instanceof LinkedList)
        {
            return (List) ((LinkedList) neObjList).clone();
        }
        else
        {
            throw new IllegalArgumentException("neObjList has a not supported type");
        }
    }
    
    /**
     * 按网元顺序分发请求
     * 
     * @param cmdCode 命令码
     * @param request 请求数据
     * @return {@link List<MultiPkgRequest>}
     */
    private List<MultiPkgRequest> getOrderReqlst(int cmdCode, FStruct request)
    {
        List<MultiPkgRequest> subReqList = new ArrayList<MultiPkgRequest>();
        // The loop works on a copy because neObjList is cleared and refilled inside it; reading
        // the original list would lose the entries not yet visited.
        List neObjListExt = cloneNeObjList();
        // Counts how many groups each process has received, so a process that appears again in a
        // later run gets a higher number in its reserved byte.
        Counter counter = new Counter();
        ProcessInfo cProcInfo = null;
        List<Object> tmplst = new ArrayList<Object>(10);
        int n = neObjListExt.size();
        for (int i = 0; i < n; i++)
        {
            Object opNE = neObjListExt.get(i);
            int neID = getNEID(opNE);
            ProcessInfo processInfo = new ProcessInfo();
            int result = ProxyUtil.queryEMProcess(cmdCode, neID, processInfo);
            // A NE whose lookup fails is skipped and does not end the current group; A on P1, B
            // failing and C on P1 gives a single group [A, C].
            if (0 != result)
            {
                logger.error("query em process failed, cmdCode = " + cmdCode
                    + " neID = " + neID);
            }
            else
            {
                // A change of process closes the current group. For NEs A and B on P1, C on P2 and
                // D on P1, this gives [A,B] to P1 with reserved 1, [C] to P2 with reserved 1 and
                // [D] to P1 with reserved 2.
                if (null != cProcInfo && !cProcInfo.equals(processInfo))
                {
                    neObjList.clear();
                    // The cast to byte keeps only the low 8 bits of the count.
                    cProcInfo.setReserved((byte) counter.counter(cProcInfo));
                    // While MultiPkgUtil.addSubRequest runs, neObjList holds only the NE objects
                    // of the group being sent; it is emptied again right after.
                    neObjList.addAll(tmplst);                    
                    MultiPkgUtil.addSubRequest(cProcInfo, request, subReqList);
                    tmplst.clear();
                    neObjList.clear();
                }
                tmplst.add(opNE);
                cProcInfo = processInfo;
            }
        }
        // 把最后一组请求添加到请求队列中去
        if (!tmplst.isEmpty())
        {
            neObjList.clear();
            cProcInfo.setReserved((byte) counter.counter(cProcInfo));
            neObjList.addAll(tmplst);
            MultiPkgUtil.addSubRequest(cProcInfo, request, subReqList);
            tmplst.clear();
            neObjList.clear();
        }
        
        return subReqList;
    }
    
    /**
     * 生成ProcessInfo对象与各自网元对象列表的映射表
     * @return {@link Map<ProcessInfo, List<Object>>}
     */
    private Map<ProcessInfo, List> getProcInfoMap()
    {
        // NEs are grouped by ProcessInfo used as a HashMap key. Each list keeps its NEs in the
        // order of neObjList; NEs whose lookup fails are logged and left out.
        HashMap<ProcessInfo, List> proInfoMap = new HashMap<ProcessInfo, List>();
        int n = neObjList.size();
        for (int i = 0; i < n; i++)
        {
            Object opNE = neObjList.get(i);
            ProcessInfo processInfo = new ProcessInfo();
            int result = ProxyUtil.queryEMProcess(msgHead.cmdCode,
                getNEID(opNE), processInfo);
            if (0 != result)
            {
                logger.error("query em process failed, cmdCode="
                    + msgHead.cmdCode + ",neID=" + getNEID(opNE));
            }
            else
            {
                if (null != proInfoMap.get(processInfo))
                {
                    proInfoMap.get(processInfo).add(opNE);
                }
                else
                {
                    List neList = new ArrayList();
                    neList.add(opNE);
                    proInfoMap.put(processInfo, neList);
                }
            }
        }
        return proInfoMap;
    }    
    
    /**
     * Returns the NE ID of the given NE object. A Number is used directly; for an
     * FStruct the field named by neIDName (dot-separated for nested fields) is read.
     * Returns -1 for other objects or when reading the field fails.
     * 
     * @param operationObj
     * @return int
     */
    private int getNEID(Object operationObj)
    {
        // tempNeID starts from the full configured name on every call, and the current nesting
        // level is taken from index.
        String tempNeID = neIDName;
        int neID = -1;
        if (operationObj instanceof Number)
        {
            neID = ((Number) operationObj).intValue();
        }
        else if (operationObj instanceof FStruct)
        {
            FStruct req = (FStruct) operationObj;
            try
            {                
                // 网元ID字段名可用“.”分隔表示嵌套层次（从0开始），按当前层次取对应的字段名
                int start = tempNeID.indexOf(DefaultPkgSplitter.POINT);
                if(-1 != start)
                {
                    // Each nested call takes the next segment. For "a.b.neID", the first call
                    // reads field "a", the recursive call on that value reads "b", and the next
                    // one reads "neID". A Number found there ends the recursion.
                    String[] array = tempNeID.split("\\"+DefaultPkgSplitter.POINT);
                    if (0 != array.length && index < array.length)
                    {
                        // Once index has passed the last segment, tempNeID keeps the full dotted
                        // name. That field name cannot exist, so getField throws and the result is
                        // -1.
                        tempNeID = array[index];
                        index++;
                    }
                }
                
                // 按字段名反射读取网元ID，字段值可以是数字或嵌套的FStruct
                Object neIDObj = req.getClass().getField(tempNeID).get(req);
                
                // The field value goes back through getNEID, so a Number becomes the ID, a nested
                // FStruct is read at the next level, and any other type gives -1.
                neID = getNEID(neIDObj);
            }
            catch (Exception e)
            {
                logger.error("getNEID failed, req = " + req, e);
            }
            finally
            {
                // The reset runs at each level on the way out, so the next top-level call starts
                // again at segment 0.
                index = 0;
            }
        }
        return neID;
    }
    
    /**
     * 计数器类
     */
    class Counter
    {
        
        private Map<Object, Integer> counters = new HashMap<Object, Integer>();
        
        /**
         * Returns how many times obj has been counted so far, including this call: 1 on the first
         * call, then 2, 3 and so on. Keys match by equals and hashCode.
         */
        public int counter(Object obj)
        {
            int curCunter = 0;
            if (this.counters.containsKey(obj))
            {
                int conter = this.counters.get(obj);
                curCunter = ++conter;
                this.counters.put(obj, curCunter);
            }
            else
            {
                this.counters.put(obj, ++curCunter);
            }
            return curCunter;
        }
    }
}
