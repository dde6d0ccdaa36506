/*
 * Splits one incoming request into MultiPkgRequest sub-requests, one per target process, using the
 * element objects given at construction and the inherited msgHead. getSubRequestlst picks a path
 * by the element count: none broadcasts to processes resolved from the header, one needs a single
 * lookup, and several are grouped by cmdStrategy, either in ordered batches of consecutive
 * elements or in parallel, one group per process. getNEID turns each element into an int ID from a
 * Number or from public FStruct fields along the dotted neIDName. The multi-element paths clear
 * and refill the element list while they build sub-requests, so it does not keep its original
 * contents afterwards.
 */
package com.huawei.communicate.impl.multipkg.impl;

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
     * Field path read from FStruct elements; a dotted value such as "a.b" is followed one segment
     * per nesting level in getNEID.
     */
    private String neIDName = "neID";

    /**
     * Holds the same list object the constructor received, not a copy, so clearing it in the
     * multi-element paths also empties the caller's list.
     */
    private List<Object> neObjList;

    /**
     * 0 selects ordered batching and 1 or 2 select parallel grouping; any other value makes the
     * multi-element path return null.
     */
    private int cmdStrategy;

    /**
     * Segment position inside neIDName, shared across getNEID's recursive calls and put back to 0
     * in its finally block so the next top-level call starts at the first segment.
     */
    private int index = 0;

    private static final String POINT = ".";

    public DefaultPkgSplitter(List<?> neObjList, String neIDName, int cmdStrategy)
    {
        // A null name keeps the default "neID".
        if (null != neIDName)
        {
            this.neIDName = neIDName;
        }
        this.cmdStrategy = cmdStrategy;
        this.neObjList = (List<Object>) neObjList;
    }
    
    /**
     * Counts repeat sightings per key, using the keys' equals and hashCode as a HashMap does.
     */
    static class Counter
    {
        private Map<Object, Integer> counters = new HashMap<Object, Integer>();
        
        /**
         * Returns 0 on the first call for a key and one more on each later call, e.g. counter(a)
         * gives 0, then 1, then 2, while counter(b) still gives 0.
         */
        public int counter(Object obj)
        {
            int curCounter = 0;
            if (counters.containsKey(obj))
            {
                int count = counters.get(obj);
                curCounter = ++count;
                counters.put(obj, curCounter);
            }
            else
            {
                counters.put(obj, curCounter);
            }
            
            return curCounter;
        }
    }

    /**
     * <p>
     * Description: 获取子请求列表
     * </p>
     * 
     * @return List<MultiPkgRequest>
     */
    @Override
    public List<MultiPkgRequest> getSubRequestlst(FStruct request)
    {
        // A null element list ends the split at once with null, before msgHead is read.
        if (null == neObjList)
        {
            logger.error("The request isn't a valid neCommand with " + "class = " + request.getClass().getName());
            return null;
        }
        List<MultiPkgRequest> subReqList = null;

        // 先将neObjList做处理，如果具有多网元，则走多网元路径
        if (neObjList.isEmpty()) // 没有目的网元
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("The size of the objList is 0, " + "send the request to all the ems with procID->!"
                        + (int) msgHead.receiverProcID);
            }

            // With no target elements, the receiver fields of the header decide which processes
            // get the request.
            subReqList = getALLReqList(msgHead, request);
        }
        else if (1 == neObjList.size())
        {
            subReqList = getOneReq(request);
        }
        else
        // 目的大于1
        {
            // Several targets are grouped by process according to cmdStrategy.
            subReqList = dealWithMultiNEReq(msgHead.cmdCode, request);
        }

        if (subReqList != null)
        {
            logger.info("getSubRequestlst size = " + subReqList.size());
        }
        return subReqList;
    }

    /**
     * 
     * <p>
     * Description: 处理只有1个任务的请求。如果查询进程失败，返回null。
     * </p>
     * 
     * @param request
     * @return List<MultiPkgRequest>
     */
    private List<MultiPkgRequest> getOneReq(FStruct request)
    {
        List<MultiPkgRequest> subReqList = new ArrayList<MultiPkgRequest>();
        Object operNE = neObjList.get(0);
        // An element that cannot be resolved yields -1, which is still passed on to the process
        // lookup.
        int neID = getNEID(operNE);
        int result = MultiPkgUtil.addSubRequest(msgHead.cmdCode, neID, request, subReqList);
        // A non-zero result from adding the sub-request is treated as a failed process lookup, and
        // the whole split returns null.
        if (0 != result)
        {
            logger.error("query EM process failed, " + "cmdCode = " + msgHead.cmdCode + " neID = " + neID);
            return null;
        }
        return subReqList;
    }

    /**
     * <p>
     * Description: 处理网管端下发给所有的EM端的处理<br>
     * 每一个目标（接收端）作为一个子请求。
     * </p>
     * 
     * @return List<MultiPkgRequest>
     */
    private List<MultiPkgRequest> getALLReqList(MSGHead msgHead, FStruct req)
    {
        List<MultiPkgRequest> subReqList = new ArrayList<MultiPkgRequest>();

        // 尝试获取进程名
        if ('\0' != msgHead.receiverProcID)
        {
            // A set receiver process ID with a zero handle means every process of that ID; a set
            // handle picks exactly one process.
            if ('\0' == msgHead.receiverProcHandle)
            {
                List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
                // Any failure of this bulk lookup abandons the broadcast and returns null rather
                // than a partial list.
                int result = ProxyUtil.queryAllEMProcess(msgHead.receiverProcID, processes);
                if (0 == result)
                {
                    MultiPkgUtil.addSubRequest(processes, req, subReqList);
                }
                else
                {
                    // 不要抛异常，直接返回null
                    logger.error("query EM Process failed, " + "getALLReqList will return!");
                    return null;
                }
            }
            else
            {
                // Builds the target straight from the header's ID and handle, with no lookup, so
                // this branch always yields a list.
                ProcessInfo procInfo = new ProcessInfo(msgHead.receiverProcID, msgHead.receiverProcHandle);
                MultiPkgUtil.addSubRequest(procInfo, req, subReqList);
            }
        }
        else
        {
            // No receiver process in the header, so the targets are looked up by the command code
            // instead.
            List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
            int result = ProxyUtil.queryAllEMProcess(msgHead.cmdCode, processes);
            if (0 == result)
            {
                MultiPkgUtil.addSubRequest(processes, req, subReqList);
            }
            else
            {
                logger.error("getALLReqList() " + "\t query em process failed");
                return null;
            }
        }

        return subReqList;
    }

    /**
     * 
     * <p>
     * Description: 处理多个网元下发的请求
     * </p>
     * 
     * @param cmdcode
     * @param req
     * @return List<MultiPkgRequest>
     */
    private List<MultiPkgRequest> dealWithMultiNEReq(int cmdcode, FStruct req)
    {
        List<MultiPkgRequest> subReqList = null;
        switch (cmdStrategy)
        {
            case 0:
                subReqList = getOrderReqlst(cmdcode, req);
                break;
            case 1:
            case 2:
                subReqList = getParallelReqlst(req);
                break;
            default: // 对处理策略检查
                logger.error("dealWithMultiNEReq: Can not support this cmdStrategy:" + cmdStrategy);
                break;
        }

        return subReqList;

    }

    /**
     * 
     * <p>
     * Description: 处理并发的子请求。一个进程作为一个子请求，一个进程下多个网元合并一个子请求。
     * </p>
     * 
     * @return List<MultiPkgRequest>
     */
    private List<MultiPkgRequest> getParallelReqlst(FStruct req)
    {
        // Each process found gets one sub-request carrying the IDs of all its elements, and the
        // request is cloned for each so that no two sub-requests share one object.
        List<MultiPkgRequest> subReqList = null;
        Map<ProcessInfo, List<Object>> proInfoMap = getProcInfoMap();
        // The map is empty only when every element's lookup failed or the list was empty.
        if (proInfoMap.isEmpty())
        {
            logger.error("getParallelReqlst() " + "failed when " + "getProcInfoMap()");
            return null;
        }

        subReqList = new ArrayList<MultiPkgRequest>(proInfoMap.size());

        Iterator<Map.Entry<ProcessInfo, List<Object>>> iter = proInfoMap.entrySet().iterator();

        /*
         * processInfo为key，neObj为value， 为每个processInfo 创建一个 MultiPkgRequest 对象
         */
        while (iter.hasNext())
        {
            // The element list is refilled with just this group's objects, so after the loop it
            // holds only the last group; the order of groups follows HashMap iteration, not input
            // order.
            neObjList.clear();

            Map.Entry<ProcessInfo, List<Object>> entry = iter.next();
            ProcessInfo processInfo = entry.getKey();
            List<Object> neIDLst = entry.getValue();
            MultiPkgRequest subReq = new MultiPkgRequest();
            subReq.setProcessInfo(processInfo);
            for (int i = 0; i < neIDLst.size(); i++)
            {
                Object objNE = neIDLst.get(i);

                // 解析用的neObjList
                neObjList.add(objNE);
                // 发送用的neID
                subReq.addNEID(getNEID(objNE));
            }
            // 将请求克隆一份填入这个MultiPkgRequest对象中
            subReq.setAsnReq(AsnCoder.asnClone(req));

            subReqList.add(subReq);
        }

        return subReqList;
    }

    /**
     * Makes a shallow copy so that getOrderReqlst can iterate all elements while it clears and
     * refills neObjList.
     */
    @SuppressWarnings("unchecked")
    private List<?> cloneNeObjList()
    {
        if (neObjList instanceof Vector)
        {
            return (List<?>) ((Vector<?>) neObjList).clone();
        }
        else if (neObjList instanceof ArrayList)
        {
            return (List<?>) ((ArrayList<?>) neObjList).clone();
        }
        else if (neObjList instanceof LinkedList)
        {
            return (List<?>) ((LinkedList<?>) neObjList).clone();
        }
        // Any list type other than Vector, ArrayList or LinkedList cannot be copied here and fails
        // with this exception.
        throw new IllegalArgumentException("neObjList has a not supported type");
    }

    /**
     * <p>
     * Description: 处理连续下发子请求
     * </p>
     * 
     * @return List<MultiPkgRequest>
     */
    private List<MultiPkgRequest> getOrderReqlst(int cmdCode, FStruct req)
    {
        List<MultiPkgRequest> subReqList = new ArrayList<MultiPkgRequest>();

        // 克隆一个neObjList
        List<Object> neObjListExt = (List<Object>) cloneNeObjList();

        // Numbers repeated batches of the same process, so each batch's reserved byte starts at 0
        // and rises by one for every later batch judged equal.
        Counter counter = new Counter();
        ProcessInfo cProcInfo = null;
        List<Object> tmplst = new ArrayList<Object>(10);
        int n = neObjListExt.size();
        for (int i = 0; i < n; i++)
        {
            Object opNE = neObjListExt.get(i);
            int neID = getNEID(opNE);
            ProcessInfo processInfo = new ProcessInfo();
            // Elements are looked up one by one in input order; consecutive elements with an equal
            // process are collected in tmplst and sent as one batch.
            int result = ProxyUtil.queryEMProcess(cmdCode, neID, processInfo);
            if (0 != result)
            {
                logger.error("query em process failed, cmdCode = " + cmdCode + " neID = " + neID);
                // A failed element is skipped completely: it joins no batch and does not change
                // cProcInfo, so its neighbours on either side can still merge.
                continue; // 继续处理下一个网元
            }
            else if (null == cProcInfo) // NOPMD
            {
                /**
                 * 首次获得PocessInfo ，进行初始化
                 */
            }
            /**
             * 不是第一次获得ProcessInfo，且当前获取的procssInfo与前一次相同
             */
            else if (cProcInfo.equals(processInfo))
            {
                /**
                 * 新的转发进程与前一个进程相同，先无条件的增加到tmplst，等待合并处理，
                 */
            }
            /**
             * 不是第一次获得ProcessInfo，且当前获取的procssInfo与前一次不同，
             * 先将前一进程缓存的OBJ整合到转发结构中下发，后清除处理列表
             */
            else
            {
                // The process changed, so the batch collected for the previous process is flushed;
                // e.g. processes A, A, B, A for elements 1 to 4 give three sub-requests: (1,2),
                // (3), (4).
                neObjList.clear();//先清空原有的请求列表，避免被再次执行
                // The counter is read before setReserved mutates cProcInfo, so the key is hashed
                // while it still has its old reserved value.
                cProcInfo.setReserved((byte) counter.counter(cProcInfo));
                // 将前一周期存储的OBJ重新添加到转发队列中
                neObjList.addAll(tmplst);
                MultiPkgUtil.addSubRequest(cProcInfo, req, subReqList);
                tmplst.clear();
                neObjList.clear();//转发以后，清空原来的neobjList
            }

            // Reached on the first success, on a matching process, and after a flush, so the
            // current element always starts or extends the open batch.
            tmplst.add(opNE);
            cProcInfo = processInfo;
        }

        // processInfos 里面没有一个合法的
        if (null == cProcInfo)
        {
            // caller会处理该情形
            return subReqList;
        }

        // The last open batch is never followed by a process change, so it is flushed here; it is
        // non-empty whenever cProcInfo is set.
        if (!tmplst.isEmpty()) // list里有些东西
        {
            neObjList.clear();
            // 下发最后一批网元
            cProcInfo.setReserved((byte) counter.counter(cProcInfo));
            neObjList.addAll(tmplst);
            MultiPkgUtil.addSubRequest(cProcInfo, req, subReqList);
            tmplst.clear();
            neObjList.clear();//转发以后，清空原来的neobjList
        }

        return subReqList;
    }

    /**
     * Groups elements by their resolved process; elements whose lookup fails are logged and left
     * out, and elements sharing a process keep their input order within the group.
     */
    private Map<ProcessInfo, List<Object>> getProcInfoMap()
    {
        Map<ProcessInfo, List<Object>> proInfoMap = new HashMap<ProcessInfo, List<Object>>();
        int n = neObjList.size();
        for (int i = 0; i < n; i++)
        {
            Object opNE = neObjList.get(i);
            ProcessInfo processInfo = new ProcessInfo();
            int result = ProxyUtil.queryEMProcess(msgHead.cmdCode, getNEID(opNE), processInfo);
            if (0 != result)
            {
                logger.error("query em process failed, " + "cmdCode=" + msgHead.cmdCode + ",neID=" + getNEID(opNE));
                continue;// 出错了也要继续
            }
            else if (null != proInfoMap.get(processInfo))
            {
                // An existing entry means an equal process was found earlier, so this element
                // joins that group instead of starting a new one.
                proInfoMap.get(processInfo).add(opNE);
            }
            else
            {
                List<Object> neList = new ArrayList<Object>();
                neList.add(opNE);
                proInfoMap.put(processInfo, neList);
            }
        }
        return proInfoMap;
    }

    /**
     * <p>
     * Description: 获取指定对象的neID。<br>
     * 如果传入的指定对象是一个Number类型，则直接返回该数值； <br>
     * 如果传入的指定对象是一个FStruct类型，则认为其是一个neCommand命令，会解析其成员 变量neID，当该成员变量也是一个内部结构时，按neIDName中以"."分隔的各级名称递归去获取neID，否则当
     * neID为非Number类型，直接返回-1。
     * </p>
     * 
     * @param operationObj
     * @return 网元标识，当无法合适获取时，返回-1，表示非法网元ID
     */
    private int getNEID(Object operationObj)
    {
        // Starts at -1, which is what is returned for null, for any type other than Number or
        // FStruct, and for any reflection failure.
        int neID = -1;
        String tempNeID = neIDName;

        if (operationObj instanceof Number)
        {
            neID = ((Number) operationObj).intValue();
        }
        else if (operationObj instanceof FStruct)
        {
            FStruct req = (FStruct) operationObj;
            try
            {
                Object o;
                // get detailed son's neID
                int start = tempNeID.indexOf(POINT);
                // With a dotted name, only the segment for the current depth is used; e.g. "a.b"
                // reads field a at depth 0 and field b at depth 1.
                if (-1 != start)
                {
                    String[] array = tempNeID.split("\\" + POINT);
                    // Deeper than the number of segments, the whole dotted name is used as the
                    // field name.
                    if (0 != array.length && index < array.length)
                    {
                        tempNeID = array[index];
                        index++;
                    }
                }
                // Reads a public field by reflection; a missing or inaccessible field throws,
                // which is caught below and leaves -1.
                o = req.getClass().getField(tempNeID).get(req);
                // Recursing lets the value be a Number, which ends the walk, or another FStruct,
                // which reads the next segment.
                neID = getNEID(o);

            }
            catch (Exception e)
            {
                logger.error("getNEID failed, req = " + req, e);
            }
            finally
            {
                // Runs at every depth, so after the outermost call returns, index is 0 again.
                index = 0;
            }
        }
        return neID;
    }
}
