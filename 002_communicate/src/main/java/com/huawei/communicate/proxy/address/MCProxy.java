/*
 * Decides which element-management process should handle a command or a network element by
 * combining two lookups: the process IDs that cmdAddress maps to a command code, and the processes
 * that neSubareaTable lists for a network element ID. A lazily created singleton owns both tables
 * and, when constructed, starts the synchronizer that works on the subarea table. Queries return 0
 * on success or a nonzero code, and write their answer into a caller-supplied ProcessInfo or list.
 * Three lookups instead send a request message through the default process's proxy and read
 * process or device data from the reply.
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
import com.huawei.communicate.impl.proxy.address.AddressConstants;
import com.huawei.communicate.impl.proxy.address.CmdAddress;
import com.huawei.communicate.impl.proxy.address.NeProxySynchronizer;
import com.huawei.communicate.proxy.Constants;
import com.huawei.communicate.proxy.MsgProxy;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MC 代理入口类，用来寻址
 * 根据cmdCode对应的进程列表与网元子域对应关系表，确定处理命令的具体EM进程
 */
public final class MCProxy {
	private static Logger logger = LoggerFactory.getLogger(MCProxy.class);
	
	/**
	 * The single shared instance, created by the first getInstance call and reused after that.
	 */
	private static MCProxy _Instance = null;

	private CmdAddress cmdAddress;

	/**
	 * Shared with the NeProxySynchronizer built in the constructor, and read by every neID-based
	 * lookup in this class.
	 */
	private NeSubareaTable neSubareaTable = new NeSubareaTable();
	
	/**
	 * Static, so getIsInited can report it without creating the instance; it is set only as the
	 * constructor's last step, after synchronization has been started.
	 */
	private static boolean isInited = false;
	
	private MCProxy() {
		// 实例化 CmdAddress
		cmdAddress = new CmdAddress();

		// 启动网元子域表的同步
		NeProxySynchronizer neProxySynchronizer = new NeProxySynchronizer(neSubareaTable);

		// Runs before setIsInitedStaticValue, so the flag is never raised before the subarea sync
		// has been launched.
		neProxySynchronizer.startSyncNeProxy();
		
		setIsInitedStaticValue();
	}
	
	private static void setIsInitedStaticValue(){
		isInited = true;
	}

	/**
	 * Synchronized so that two first callers at the same moment cannot build two instances and
	 * start two synchronizers.
	 */
	public static synchronized MCProxy getInstance() {
		if(null == _Instance) {
			_Instance = new MCProxy();
		}
		return _Instance;
	}

	/**
	 * Finds one process that is both registered for cmdCode and serves neID. A failing lookup
	 * returns its own code unchanged; otherwise intersectProcessInfo picks the answer.
	 */
	public int queryEMProcess(int cmdCode, int neID, ProcessInfo processInfo) {
		// 根据cmdCode查询进程id列表
		List<Character> procIDList = new LinkedList<Character>();
		int result = cmdAddress.queryProcessesByCmdCode(cmdCode, procIDList);
		if(0 != result) {
			logger.error("queryProcessesByCmdCode() failed, result = " + result);
			return result;
		}

		// 根据neID查询进程id列表
		List<ProcessInfo> processesByNeID = new LinkedList<ProcessInfo>();
		result = neSubareaTable.queryEMProcess(neID, processesByNeID);
		if(0 != result) {
			logger.error("queryEMProcess() failed, result = " + result);
			return result;
		}

		// 两个列表求交集
		return intersectProcessInfo(procIDList, processesByNeID, processInfo);
	}

	/**
	 * Same intersection as the cmdCode variant, but the candidate list holds only procID, so it
	 * succeeds only if a process with that ID serves neID.
	 */
	public int queryEMProcess(int neID, char procID, ProcessInfo processInfo) {
		// 以给定的procID构造进程id列表
		List<Character> procIDList = new ArrayList<Character>();
		procIDList.add(procID);

		// 根据neID查询进程id列表
		List<ProcessInfo> processesByNeID = new ArrayList<ProcessInfo>();
		int result = neSubareaTable.queryEMProcess(neID, processesByNeID);
		if(0 != result) {
			logger.error("queryEMProcess() failed, result = " + result);
			return result;
		}

		// 两个列表求交集
		return intersectProcessInfo(procIDList, processesByNeID, processInfo);
	}

	public int queryProcesses(char procID, Collection<ProcessInfo> processes) {
		return neSubareaTable.queryProcesses(procID, processes);
	}

	/**
	 * Does not consult the subarea table, so each ProcessInfo carries only a process ID and no
	 * handle. Duplicate IDs are collapsed: [5,5,7] yields two entries. Their order follows HashSet
	 * iteration, not the command table. An empty result is logged but still returns 0.
	 */
	public int queryEMProcess(int cmdCode, List<ProcessInfo> processes) {
		// 根据cmdCode查询所有进程id列表（未去重，可能存在副本）
		List<Character> procIDList = new ArrayList<Character>();
		int result = cmdAddress.queryProcessesByCmdCode(cmdCode, procIDList);
		if(0 != result) {
			logger.error("queryAllEMProcess() failed, result = " + result);
			return result;
		}

		// 将 procIDList 转化成 procIDSet（过滤副本）
		Set<Character> proIDSet = new HashSet<Character>(procIDList);

		Iterator<Character> iter = proIDSet.iterator();
		while(iter.hasNext()) {
			Character procID = iter.next();

			// 为每个procID构造只含进程id的ProcessInfo
			ProcessInfo processInfo = new ProcessInfo();
			processInfo.setProcID(procID);
			processes.add(processInfo);
		}

		// 返回值判定
		if(processes.isEmpty()){
			logger.error("queryAllEMProcess() sucess, processes is empty,cmdCode=" +cmdCode);
		}
		return result;
	}

	/**
	 * For each distinct process ID, appends every process the subarea table holds for it. The
	 * caller's list is not cleared, so entries already in it stay and count in the emptiness
	 * check.
	 */
	public int queryAllEMProcess(int cmdCode, List<ProcessInfo> processes) {
		// 根据cmdCode查询所有进程id列表（未去重，可能存在副本）
		List<Character> procIDList = new ArrayList<Character>();
		int result = cmdAddress.queryProcessesByCmdCode(cmdCode, procIDList);
		if(0 != result) {
			logger.error("queryAllEMProcess() failed, result = " + result);
			return result;
		}

		// 将 procIDList 转化成 procIDSet（过滤副本）
		Set<Character> proIDSet = new HashSet<Character>(procIDList);

		Iterator<Character> iter = proIDSet.iterator();
		while(iter.hasNext()) {
			Character procID = iter.next();

			// 根据procID获取所有的processes
			result = neSubareaTable.queryProcesses(procID, processes);
			if(0 != result) {
				logger.error("queryAllEMProcess() failed, result = " + result + ", procID = " + (int) procID);
				// Stops at the first failing ID and returns that code, but processes appended for
				// earlier IDs stay in the list.
				break;
			}
		}

		// 返回值判定
		if(processes.isEmpty()){
			logger.error("queryAllEMProcess() sucess, processes is empty,cmdCode=" + cmdCode);
		}
		return result;
	}

	/**
	 * Takes the first entry of queryAllEMProcess's list. Because IDs are visited in HashSet order,
	 * which process wins among several IDs does not follow command-table order.
	 */
	public int queryNoEMProcess(int cmdCode, ProcessInfo processInfo) {
		// 根据cmdCode获取所有进程列表
		List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
		int result = queryAllEMProcess(cmdCode, processes);
		if (0 != result) {
			logger.error("queryNoEMProcess() failed, result {}", result);
			return result;
		}

		// 获取一个进程
		if (1 <= processes.size()) {
			processInfo.resetProcessInfo(processes.get(0));
			return 0;
		} else {
			logger.error("queryNoEMProcess() failed, processes.size() = {}", processes.size());
			// Reached when the command has no process IDs, or when none of its IDs has a process
			// in the subarea table.
			return AddressConstants.FAILURE;
		}
	}

	/**
	 * Reloads the command table before the combined lookup. If the refresh fails, its code is
	 * returned and no query is made.
	 */
	public int getProcessInfoFromSocket(int cmdCode, int neID, ProcessInfo processInfo) {
		// 刷新命令字地址表后重新查询
		int result = 0;
		result = cmdAddress.refreshCmdTable();
		if (0 != result)
		{
			logger.error("getProcessInfoFromSocket, refreshCmdTable() failed, result = " + result);
			return result;
		}
		
		return queryEMProcess(cmdCode, neID, processInfo);
	}
	/**
	 * Scans the network element's list in order and copies the first process whose ID is also in
	 * procIDList. Example: procIDList [3,9] and processesByNeID [(9,h1),(3,h2)] give (9,h1),
	 * because the order of the network element's list decides. If either list is empty, it returns
	 * FAILURE without scanning.
	 */
	private int intersectProcessInfo(List<Character> procIDList, List<ProcessInfo> processesByNeID, ProcessInfo processInfo) {
		if(logger.isDebugEnabled()){
			StringBuffer cmdProcStr =new StringBuffer();
			cmdProcStr.append("cmd proclist is");
			for(Character procid:procIDList){
				cmdProcStr.append((int) procid).append(',');
			}
			
			StringBuffer neProcStr=new StringBuffer();
			neProcStr.append("ne proclist is");
			for(ProcessInfo proc:processesByNeID){
				neProcStr.append((int) proc.getProcID()).append(':').append((int) proc.getProcHandle()).append(',');
			}
			logger.error(cmdProcStr.toString());
			logger.error(neProcStr.toString());
		}
		//  求ProcessInfo 和 procIDList的交集
		if(procIDList.isEmpty() || processesByNeID.isEmpty()) {
			return AddressConstants.FAILURE;
		}

		for(ProcessInfo oneProcess : processesByNeID) {
			if(procIDList.contains(oneProcess.getProcID())) {
				processInfo.resetProcessInfo(oneProcess);
				return 0;
			}
		}

		return AddressConstants.FAILURE;
	}

	/**
	 * Needs exactly one process for neID. Zero or several both return FAILURE and leave
	 * processInfo untouched.
	 */
	public int queryProcessInfoByNeID(int neID, ProcessInfo processInfo) {
		// 调用 NeSubareaTable 获取neID与EM进程的映射
		List<ProcessInfo> processes = new ArrayList<ProcessInfo>();
		int result = neSubareaTable.queryEMProcess(neID, processes);
		if(0 != result) {
			logger.error("getProcessInfoByNeID() failed, result = " + result);
			return result;
		}

		if(processes.size() == 1) {
			processInfo.resetProcessInfo(processes.get(0));
		} else {
			logger.error("queryProcessInfoByNeID() failed, processes.size() = " + processes.size());
			return AddressConstants.FAILURE;
		}

		return 0;
	}

	/**
	 * Asks the default process which network element managers support devType. A transport failure
	 * code takes precedence; otherwise rsp.errCode decides. On success, the first manager in the
	 * reply is used.
	 */
	public int getProcessInfoByDevtype(int devType, ProcessInfo processInfo) {
		// 发送查询支持该设备类型的网管进程的请求消息
		AsnGetNEMgrSupportDevTypeReq req = new AsnGetNEMgrSupportDevTypeReq();
		req.devType = BigInteger.valueOf(devType);

		MSGHead head = MCProxyMSGHeadBuilder.buildMSGHead(AddressConstants.CmdCodes.TECMDCODE_GET_NEMGR_SUPPORT_DEV_TYPE);
		AsnGetNEMgrSupportDevTypeRsp rsp = new AsnGetNEMgrSupportDevTypeRsp();
		// Unlike queryNEIDList and queryProcess, this call passes no extra numeric argument to
		// sendMessage.
		int result = MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo()).sendMessage(head, req, rsp);
		if(0 == result){
			result = rsp.errCode;
		}
		if(0 != result) {
			logger.error("getProcessInfoByDevtype() failed, result = " + result);
			return result;
		}
		
		if(rsp.neMgrList.isEmpty()) {
			logger.error("getProcessInfoByDevtype() failed, rsp.neMgrList is empty");
			return AddressConstants.FAILURE;
		}

		// 返回 ProcessInfo
		AsnNemgrInst neMgr = (AsnNemgrInst) rsp.neMgrList.get(0);
		processInfo.resetProcessInfo(createProcessInfo(neMgr));

		return 0;
	}

	/**
	 * Copies only procType and procHandle, each cast to char; the other fields of ProcessInfo are
	 * left at their defaults.
	 */
	private ProcessInfo createProcessInfo(AsnNemgrInst neMgr) {
		ProcessInfo processInfo = new ProcessInfo();
		processInfo.setProcID((char) neMgr.procID.procType);
		processInfo.setProcHandle((char) neMgr.procID.procHandle);
		return processInfo;
	}

	/**
	 * 根据neID在网元子域表中查询网元的Owner进程
	 * @param neID[in] 	网元ID
	 * @param owner[out]	网元的Owner进程
	 * @return 返回结果
	 */
	public int queryNeOwnerProcess(int neID, ProcessInfo owner) {
		return neSubareaTable.queryNeOwnerProcess(neID, owner);
	}

	/**
	 * 根据neID查询网元对应的进程列表
	 *
	 * @param neID 网元ID
	 * @param lst 查询到的进程列表
	 */
	public int queryProcessLst(int neID, List<ProcessInfo> lst) {
		return neSubareaTable.queryEMProcess(neID, lst);
	}

	/**
	 * Static, so it works without the singleton. A null or empty neTypeList leaves devTypeList
	 * unset in the request. Device IDs from the reply are appended to neIDList, which is not
	 * cleared first.
	 */
	public static int queryNEIDList(List<Integer> neTypeList, List<Integer> neIDList) {
		AsnGetDevInstReq req = new AsnGetDevInstReq();
		req.userID = Constants.USER_ID;
		if(null != neTypeList && !neTypeList.isEmpty()) {
			req.devTypeList = new AsnDevTypeList();
			int n = neTypeList.size();
			for(int i = 0; i < n; ++i) {
				Integer integer = neTypeList.get(i);
				req.devTypeList.add(BigInteger.valueOf(integer.intValue()));
			}
		}

		MSGHead head = MCProxyMSGHeadBuilder.buildMSGHead(AddressConstants.CmdCodes.TECMDCODE_GET_DEV_INST);
		AsnGetDevInstRsp rsp = new AsnGetDevInstRsp();
		// The extra argument 120 is passed through to sendMessage. A nonzero transport code wins
		// over rsp.result.
		int result = MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo()).sendMessage(head, req, rsp, 120);
		if(0 == result){
			result = rsp.result;
		}
		if(0 != result) {
			logger.error("queryNEIDList() failed, result = " + result);
			return result;
		}

		int n = rsp.devList.size();
		for(int i = 0; i < n; ++i) {
			AsnDevInst devInst = (AsnDevInst) rsp.devList.get(i);
			neIDList.add(devInst.devID);
		}

		return 0;
	}
	
	/**
	 * Like getProcessInfoByDevtype, but static, and it also sends ip as UTF-8 bytes. A null ip
	 * throws NullPointerException before any message is sent. The extra argument to sendMessage
	 * here is 60.
	 */
	public static int queryProcess(int devType, String ip,ProcessInfo processInfo){
		AsnGetNEMgrSupportDevTypeReq req =new AsnGetNEMgrSupportDevTypeReq();
		req.ipAddr = ip.getBytes(StandardCharsets.UTF_8);
		req.devType = BigInteger.valueOf(devType);
		AsnGetNEMgrSupportDevTypeRsp rsp = new AsnGetNEMgrSupportDevTypeRsp();
		MSGHead head = MCProxyMSGHeadBuilder.buildMSGHead(AddressConstants.CmdCodes.TECMDCODE_GET_NEMGR_SUPPORT_DEV_TYPE);
		int result = MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo()).sendMessage(head, req,rsp , 60);
		if(0 == result){
			result = rsp.errCode;
		}
		if(result!=0){
			logger.error("queryProcess() failed, result = " + result);
			return result;
		}
		
		AsnNemgrInstList list = rsp.neMgrList;
		AsnNemgrInst neMgr = null;
		if(!list.isEmpty()){
			neMgr = (AsnNemgrInst) list.get(0);
			AsnFrameProcID processID = neMgr.procID;
			// Narrows procType and procHandle to char and boxes them for the two-argument
			// ProcessInfo constructor.
			ProcessInfo info = new ProcessInfo(Character.valueOf((char) processID.procType), Character.valueOf((char) processID.procHandle));
			logger.trace("Test : procID : " + processID.procType + " handle : " + processID.procHandle);
			processInfo.resetProcessInfo(info);
		}else{
			logger.error("queryProcess() failed, empty list returned from AsnGetNEMgrSupportDevTypeRsp with cmd :2256899");
			return AddressConstants.FAILURE;
		}
		
		return 0;
	}

	/**
	 * 用于获取是否初始化
	 */
	public static boolean getIsInited() {
		// Can be read without forcing creation. It stays false until the first getInstance call
		// has finished running the constructor.
		return isInited;
	}

	/**
	 * Returns the table object this proxy queries, so callers share its live state.
	 */
	public NeSubareaTable getNeSubareaTable() {
		return neSubareaTable;
	}
}
