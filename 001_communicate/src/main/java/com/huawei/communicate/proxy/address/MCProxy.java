/*
 * Resolves which process should receive a message by combining a command-code routing table
 * (cmdAddress) with a per-NE partition table (neSubareaTable), both held by a lazily created
 * singleton. The command-code queries look up the process IDs for a command and the processes
 * serving an NE, then copy the first NE process whose ID is on the command's list into the
 * caller's ProcessInfo. Other queries send ASN.1 requests through MsgProxy on the default
 * connection and read the reply's first manager entry or its device list. The public queries
 * return an int status, treating any nonzero value as failure, and fill caller-supplied output
 * objects instead of returning new ones.
 */
package com.huawei.communicate.proxy.address;

import com.huawei.communicate.asn1.AsnDevInst;
import com.huawei.communicate.asn1.AsnDevTypeList;
import com.huawei.communicate.asn1.AsnFrameProcID;
import com.huawei.communicate.asn1.AsnGetDevInstReq;
import com.huawei.communicate.asn1.AsnGetDevInstRsp;
import com.huawei.communicate.asn1.AsnGetNEMgrSupportDevTypeReq;
import com.huawei.communicate.asn1.AsnGetNEMgrSupportDevTypeRsp;
import com.huawei.communicate.asn1.AsnNemgrInst;
import com.huawei.communicate.asn1.AsnNemgrInstList;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.MsgProxy;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MCProxy {

    private static Logger logger = LoggerFactory.getLogger(MCProxy.class);

    /**
     * Created on the first getInstance call; the static methods queryNEIDList and queryProcess
     * never use it.
     */
    private static MCProxy _Instance = null;
    // 命令路由表
    private CmdAddress cmdAddress;

    // NE地址分区表
    private NeSubareaTable neSubareaTable = new NeSubareaTable();

    private MCProxy() {
        cmdAddress = new CmdAddress();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances, which would give
     * callers separate routing and partition tables.
     */
    public static synchronized MCProxy getInstance() {
        if (null == _Instance) {
            _Instance = new MCProxy();
        }
        return _Instance;
    }

    // 根据网元ID和命令码获取进程信息
    public int queryEMProcess(int cmdCode, int neID, ProcessInfo processInfo) {
        // Both lookups must succeed before intersecting; the first nonzero status is returned
        // unchanged, and processInfo is then left untouched.
        List<Character> procIDList = new LinkedList<Character>();
        int result = cmdAddress.queryProcessesByCmdCode(cmdCode, procIDList);
        if (0 != result) {
            logger.error("queryProcessesByCmdCode() failed, result = " + result);
            return result;
        }
        List<ProcessInfo> processesByNeID = new LinkedList<ProcessInfo>();
        result = neSubareaTable.queryEMProcess(neID, processesByNeID);
        if (0 != result) {
            logger.error("queryEMProcess() failed, result = " + result);
            return result;
        }
        return intersectProcessInfo(procIDList, processesByNeID, processInfo);
    }

    // 根据网元ID和进程ID号获取进程信息
    public int queryEMProcess(int neID, char procID, ProcessInfo processInfo) {
        // Wraps the single procID in a one-element list so the same intersection as the
        // command-code variant applies; no command table lookup is made.
        List<Character> procIDList = new ArrayList<Character>();
        procIDList.add(procID);
        List<ProcessInfo> processesByNeID = new ArrayList<ProcessInfo>();
        int result = neSubareaTable.queryEMProcess(neID, processesByNeID);
        if (0 != result) {
            logger.error("queryEMProcess() failed, result = " + result);
            return result;
        }
        return intersectProcessInfo(procIDList, processesByNeID, processInfo);
    }

    // 根据进程ID查找所属的所有设备信息
    public int queryProcesses(char procID, Collection<ProcessInfo> processes) {
        return neSubareaTable.queryProcesses(procID, processes);
    }

    // 根据命令码查找对应的所有进程信息
    public int queryAllEMProcess(int cmdCode, List<ProcessInfo> processes) {
        List<Character> procIDList = new ArrayList<Character>();
        int result = cmdAddress.queryProcessesByCmdCode(cmdCode, procIDList);
        if (0 != result) {
            logger.error("queryAllEMProcess() failed, result = " + result);
            return result;
        }
        // Deduplicates IDs so an ID listed twice for the command is queried once, e.g. [4, 4, 7]
        // leads to lookups for 4 and 7 only; HashSet iteration means entries are not appended in
        // routing-table order.
        Set<Character> proIDSet = new HashSet<Character>(procIDList);
        Iterator<Character> iter = proIDSet.iterator();
        while(iter.hasNext()){
            Character procID = iter.next();
            // Results accumulate in the caller's list. On the first failing ID the loop stops,
            // keeps the entries already appended, and that failure code is returned. If the
            // command has no IDs, the loop never runs and 0 is returned.
            result = neSubareaTable.queryProcesses(procID, processes);
            if (0 != result) {
                logger.error("queryAllEMProcess() failed, result = " + result
                        + ", procID = " + (int) procID.charValue());
                break;
            }            
        }
        // Logged at error level but not treated as a failure: the status from the loop is still
        // returned.
        if (processes.isEmpty()){
            logger.error("queryAllEMProcess() sucess, processes is empty," + "cmdCode=" + cmdCode);
        }
        return result;
    }
	/*
	 * 用于查找不支持EM命令所对应的设备进程信息
	 * cmdCode EM下发给NE消息的命令字
	 */
	public int queryNoEMProcess(int cmdCode, ProcessInfo processInfo) {
		List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
		int result = queryAllEMProcess(cmdCode, processes);
        if (0 != result) {
            logger.error("queryNoEMProcess() failed, result = " + result);
            return result;
        }
        // Succeeds only when the command maps to exactly one process across all NEs; zero or
        // several matches both return the same 1107296274 code that intersectProcessInfo uses when
        // nothing matches.
        if (1 == processes.size()) {
        	processInfo.resetProcessInfo(processes.get(0));
            return 0;
        }
  
        logger.error("queryNoEMProcess() failed, processes.size() = " + processes.size());
        return 1107296274;
	}

    // 刷新命令路由表后获取进程信息
    public int getProcessInfoFromSocket(int cmdCode, int neID,
            ProcessInfo processInfo) {
        // The routing table is reloaded on every call before the lookup, and a refresh failure
        // skips the query entirely.
        int result = cmdAddress.refreshCmdTable();
        if (0 != result) {
            logger.error("getProcessInfoFromSocket, refreshCmdTable() failed, result = "
                    + result);
            return result;
        }
        return queryEMProcess(cmdCode, neID, processInfo);
    }

    // 对命令码的进程列表与网元的进程列表求交集
    private int intersectProcessInfo(List<Character> procIDList,
            List<ProcessInfo> processesByNeID, ProcessInfo processInfo) {
        // 打印log
        if(logger.isDebugEnabled()){
            // Built only when debug logging is on; command IDs are printed as numbers and NE
            // processes as id:handle pairs, e.g. "ne proclist is5:2,3:1,".
            StringBuffer cmdProcStr = new StringBuffer();
            cmdProcStr.append("cmd proclist is");
            for (Character c : procIDList) {
                int procid = c.charValue();
                cmdProcStr.append(procid).append(',');
            }
            StringBuffer neProcStr = new StringBuffer();
            neProcStr.append("ne proclist is");
            for (ProcessInfo info : processesByNeID) {
                neProcStr.append((int)info.getProcID().charValue()).append(':').append((int)info.getProcHandle().charValue()).append(',');
            }
            logger.error(cmdProcStr.toString());
            logger.error(neProcStr.toString());
        }
        // 检查输入参数
        if (procIDList.isEmpty() || processesByNeID.isEmpty()) {
            // An empty list on either side can never intersect, so this fails early with the
            // no-match code.
            return 1107296274;
        }
        // 进行交集操作
        for (ProcessInfo oneProcess : processesByNeID) {
            // The NE list's order decides the winner. With command IDs [3, 5] and NE processes
            // [(5,h1), (3,h2)], (5,h1) is chosen because it comes first in the NE list. contains
            // compares Character values with equals.
            if (procIDList.contains(oneProcess.getProcID())) {
                processInfo.resetProcessInfo(oneProcess);
                return 0;

            }
        }
        // Reached when no NE process ID appears in the command's list.
        return 1107296274;
    }

    /**
     * 根据设备ID查找所属设备信息
     */
    public int queryProcessInfoByNeID(int neID, ProcessInfo processInfo) {
        List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
        int result = neSubareaTable.queryEMProcess(neID, processes);
        if (0 != result) {
            logger.error("getProcessInfoByNeID() failed, result = " + result);
            return result;
        }
        // The NE must be served by exactly one process; an NE served by several processes fails
        // here rather than picking one.
        if (processes.size() == 1) {
        	processInfo.resetProcessInfo(processes.get(0));
            return 0;
        }
        logger.error("queryProcessInfoByNeID() failed, processes.size() = "
                + processes.size());
        return 1107296274;
    }

    /**
     * 根据网元类型查找所属设备信息
     */
    public int getProcessInfoByDevtype(int devType, ProcessInfo processInfo) {

        AsnGetNEMgrSupportDevTypeReq req = new AsnGetNEMgrSupportDevTypeReq();
        req.devType = BigInteger.valueOf(devType);
        // Uses the same command code as queryProcess, which additionally fills ipAddr in the
        // request.
        MSGHead head = MCProxyMSGHeadBuilder
                .buildMSGHead(2256899);
        AsnGetNEMgrSupportDevTypeRsp rsp = new AsnGetNEMgrSupportDevTypeRsp();
        int result = MsgProxy.getProxyService(
                ConnectManager.getDefaultProcessInfo()).sendMessage(head, req,
                rsp);
        // The transport status is checked first; only when the send succeeds does the reply's
        // errCode decide the result.
        if (0 == result) {
            result = rsp.errCode;
        }
        if (0 != result) {
            logger.error("getProcessInfoByDevtype() failed, result = " + result);
            return result;
        }

        if(rsp.neMgrList.isEmpty()) {
            logger.error("getProcessInfoByDevtype() failed, rsp.neMgrList is empty");
            return 1107296274;
        }

        // Only the first manager entry is used, and any further entries are ignored.
        AsnNemgrInst neMgr = (AsnNemgrInst) rsp.neMgrList.get(0);
        processInfo.resetProcessInfo(createProcessInfo(neMgr));

        return 0;
    }

    private ProcessInfo createProcessInfo(AsnNemgrInst neMgr) {
        ProcessInfo processInfo = new ProcessInfo();
        // The narrowing casts to char keep only the low 16 bits of procType and procHandle.
        processInfo.setProcID((char) neMgr.procID.procType);
        processInfo.setProcHandle((char) neMgr.procID.procHandle);
        return processInfo;
    }

    public int queryNeOwnerProcess(int neID, ProcessInfo owner) {
        return neSubareaTable.queryNeOwnerProcess(neID, owner);
    }

    /**
     * Returns every process serving the NE, unlike queryProcessInfoByNeID, which demands exactly
     * one; entries are added to the caller's list.
     */
    public int queryProcessLst(int neID, List<ProcessInfo> lst) {
        return neSubareaTable.queryEMProcess(neID, lst);
    }

    public static int queryNEIDList(List<Integer> neTypeList,
            List<Integer> neIDList) {
        // 构造消息体
        AsnGetDevInstReq req = new AsnGetDevInstReq();
        req.userID = 100;
        // With a null or empty type list, devTypeList is never set on the request.
        if (null != neTypeList && !neTypeList.isEmpty()) {
            req.devTypeList = new AsnDevTypeList();
            int n = neTypeList.size();
            for (int i = 0; i < n; i++) {
                Integer exRef = neTypeList.get(i);
                req.devTypeList.add(BigInteger.valueOf(exRef.intValue()));
            }
        }
        MSGHead head = MCProxyMSGHeadBuilder
                .buildMSGHead(2256901);
        AsnGetDevInstRsp rsp = new AsnGetDevInstRsp();
        // 发送消息
        int result = MsgProxy.getProxyService(
                ConnectManager.getDefaultProcessInfo()).sendMessage(head, req,
                rsp, 120);
        // As in getProcessInfoByDevtype, the reply's own result is consulted only after a
        // successful send.
        if (0 == result) {
            result = rsp.result;
        }
        if (0 != result) {
            logger.error("queryNEIDList() failed, result = " + result);
            return result;
        }

        // Device IDs are appended to neIDList in reply order, and the list is not cleared first.
        // On failure, nothing is added.
        int n = rsp.devList.size();
        for (int i = 0; i < n; i++) {
            AsnDevInst devInst = (AsnDevInst) rsp.devList.get(i);
            neIDList.add(Integer.valueOf(devInst.devID));
        }

        return 0;
    }

    public static int queryProcess(int devType,String ip, ProcessInfo processInfo) {

        // Body
        AsnGetNEMgrSupportDevTypeReq reqBody = new AsnGetNEMgrSupportDevTypeReq();
        // getBytes uses the platform default charset, and a null ip throws NullPointerException
        // before any message is sent.
        reqBody.ipAddr = ip.getBytes();
        reqBody.devType = BigInteger.valueOf(devType);

        // Response
        AsnGetNEMgrSupportDevTypeRsp rspBody = new AsnGetNEMgrSupportDevTypeRsp();

        // Header
        MSGHead head = MCProxyMSGHeadBuilder
                .buildMSGHead(2256899);

        // Send the message
        int result = MsgProxy.getProxyService(
                ConnectManager.getDefaultProcessInfo()).sendMessage(head,
                reqBody, rspBody, 60);
        if (0 == result) {
            result = rspBody.errCode;
        }
        if (result != 0) {
            logger.error("queryProcess() failed, result = " + result);
            return result;
        }
        // Get the process ID and process handle

        AsnNemgrInstList list = rspBody.neMgrList;

        AsnNemgrInst asnNemgrInst = null;

        // An empty manager list is a failure. Otherwise the first entry's procType and procHandle
        // become the result, narrowed to char in the same way as createProcessInfo.
        if (!list.isEmpty()) {
            asnNemgrInst = (AsnNemgrInst) list.get(0);
            AsnFrameProcID frameProcID = asnNemgrInst.procID;
            ProcessInfo pInfo = new ProcessInfo(
                    Character.valueOf((char) frameProcID.procType),
                    Character.valueOf((char) frameProcID.procHandle));
            logger.trace("Test : procID : "+ frameProcID.procType +" handle : "+ frameProcID.procHandle);
            processInfo.resetProcessInfo(pInfo);
        } else {
            logger.error("queryProcess() failed, empty list returned from AsnGetNEMgrSupportDevTypeRsp with cmd :"
                    + 2256899);
            return 1107296274;
        }
        return 0;
    }
}
