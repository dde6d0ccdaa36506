/*
 * Keeps a local cache that maps each command code to the set of process type IDs that handle it.
 * The cache is built from a full table fetched through MsgProxy. The constructor schedules
 * refreshCmdTable on the thread pool. queryProcessesByCmdCode loads synchronously if the status is
 * still INIT, reads the cache under the read lock, and asks for the single code when it is
 * missing. refreshCmdTable and processMessage both rebuild the cache under the write lock, so
 * lookups wait while a rebuild runs. loadStatus moves INIT → LOADING → COMPLETE, or back to INIT
 * when a load fails.
 */
package com.huawei.communicate.proxy.address;

import com.huawei.communicate.asn1.AsnGetCmdProcReq;
import com.huawei.communicate.asn1.AsnGetCmdProcRsp;
import com.huawei.communicate.asn1.AsnGetCmdProcSingleReq;
import com.huawei.communicate.asn1.AsnGetCmdProcSingleRsp;
import com.huawei.communicate.asn1.AsnIntegerList;
import com.huawei.communicate.asn1.AsnMoudleCmdList;
import com.huawei.communicate.asn1.AsnMoudleCmdNode;
import com.huawei.communicate.asn1.AsnOctStringList;
import com.huawei.communicate.asn1.AsnProcMoudleList;
import com.huawei.communicate.asn1.AsnProcMoudleNode;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.util.asn.AsnCoder;
import com.huawei.communicate.util.receive.AbstractLiteReceiver;
import com.huawei.communicate.util.threadpool.ThreadPool;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CmdAddress extends AbstractLiteReceiver {

	private Logger logger;

	private Map<Integer, Set<Character>> cmdAddrTable; // 进程命令码和进程ID映射表, 本地缓存

	/**
	 * Shared by lookups (read lock) and by the two table rebuilders, refreshCmdTable and
	 * processMessage (write lock).
	 */
	private ReentrantReadWriteLock lock;

	// 进程命令码加载状态
	private volatile int loadStatus;

	private volatile boolean refreshed;

	CmdAddress() {
		logger = LoggerFactory.getLogger(CmdAddress.class);
		cmdAddrTable = new ConcurrentHashMap<Integer, Set<Character>>();
		lock = new ReentrantReadWriteLock();
		loadStatus = AddressConstants.LoadStatus.INIT;
		refreshed = false;
		// The first load runs in the background, so the constructor returns without waiting for
		// the remote reply.
		startLoad();
	}

	private void startLoad() {
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				refreshCmdTable();
			}
		});
	}

	/**
	 * Appends the process type IDs for cmdCode to processes and returns 0, or the error from
	 * loading or from the per-code query. Example: if the cache maps 1234 to {2, 5}, both are
	 * appended with no network call. If 1234 is absent, getProcIDListFromMC asks for that code
	 * alone, and its answer is not stored in the cache.
	 */
	int queryProcessesByCmdCode(int cmdCode, List<Character> processes) {
		int result = AddressConstants.FAILURE;
		Set<Character> procIDs = null;

		// This is called before the read lock is taken because a synchronous load here takes the
		// write lock, and ReentrantReadWriteLock cannot upgrade a held read lock.
		result = ensureCmdAddress();
		lock.readLock().lock();
		try {
			if (0 != result) {
				logger.info("getProcessesByCmdCode(), cmdCode = " + cmdCode
						+ "result = " + result);
				return result;
			}

			procIDs = cmdAddrTable.get(cmdCode);
		} finally {
			lock.readLock().unlock();
		}

		if (AddressConstants.LoadStatus.COMPLETE == loadStatus && null == procIDs
				&& !refreshed) {
			logger
					.info("getProcessesByCmdCode(), not found good processes, will refreshCmdTable()");
			startLoad();
		}
		if (null != procIDs) {
			// The cached set's elements are copied into the caller's list, so the caller never
			// holds the cache's own set.
			processes.addAll(procIDs);
		} else {
			result = getProcIDListFromMC(cmdCode, processes);
		}

		return result;
	}

	/**
	 * Loads synchronously only while the status is INIT. While LOADING or COMPLETE it returns 0,
	 * and the caller reads the current table, waiting on the read lock if a rebuild holds the
	 * write lock.
	 */
	private int ensureCmdAddress() {
		int result = 0;

		if (AddressConstants.LoadStatus.INIT == loadStatus) {
			logger.info("ensureCmdAddress(), loadStatus is init, will "
					+ "refreshCmdTable()");
			result = refreshCmdTable();
		}

		return result;
	}

	/**
	 * Must run with the write lock held, because it clears the shared table before rebuilding it
	 * from the two response lists, joined on module path.
	 */
	private void parseCmdAddressTable(AsnGetCmdProcRsp cmdRsp) {
		if (null != cmdAddrTable) {
			cmdAddrTable.clear();
		}

		// 将两张表取出来
		AsnMoudleCmdList cmdList = cmdRsp.moudleCmdList;
		AsnProcMoudleList procList = cmdRsp.procMoudleList;

		Map<String, Set<Integer>> moduleCmdMap = getModuleCmdMap(cmdList);

		Map<String, Set<Character>> moduleProcMap = getModuleProcMap(procList);

		constructCmdTable(moduleCmdMap, moduleProcMap);

		moduleCmdMap.clear();
		moduleProcMap.clear();
	}

	/**
	 * Inverts the process-to-modules list into module path → set of process types. A module listed
	 * under several processes collects all of them, and repeats collapse in the HashSet.
	 */
	private Map<String, Set<Character>> getModuleProcMap(
			AsnProcMoudleList procModuleList) {
		Map<String, Set<Character>> moduleProcMap = new ConcurrentHashMap<String, Set<Character>>();
		AsnProcMoudleNode procModuleNode = null;
		AsnOctStringList moduleList = null;
		String module = null;
		int len;
		int size = procModuleList.size();
		for (int i = 0; i < size; i++) {
			procModuleNode = (AsnProcMoudleNode) procModuleList.get(i);
			moduleList = procModuleNode.cMoudlelist;
			len = moduleList.size();
			for (int j = 0; j < len; j++) {
				// The module name is built with the same new String(...) conversion as cMoudlePath
				// in getModuleCmdMap, so keys from the two maps can match in constructCmdTable.
				module = new String((byte [] ) moduleList.get(j));
				if (!moduleProcMap.containsKey(module)) {
					moduleProcMap.put(module, new HashSet<Character>());
				}

				moduleProcMap.get(module).add(
						(char) procModuleNode.procType);
			}
		}
		return moduleProcMap;
	}

	/**
	 * Builds module path → command codes, merging nodes that repeat a path into one set.
	 * BigInteger.intValue keeps only the low 32 bits of each code.
	 */
	private Map<String, Set<Integer>> getModuleCmdMap(
			AsnMoudleCmdList moduleCmdList) {
		Map<String, Set<Integer>> moduleCmdMap = new ConcurrentHashMap<String, Set<Integer>>();
		AsnMoudleCmdNode moduleCmdNode = null;
		AsnIntegerList cmdList = null;
		int len;
		String module = null;
		int size = moduleCmdList.size();
		for (int i = 0; i < size; i++) {
			moduleCmdNode = (AsnMoudleCmdNode) moduleCmdList.get(i);
			cmdList = moduleCmdNode.iCmdCodeList;
			module = new String(moduleCmdNode.cMoudlePath);
			if (!moduleCmdMap.containsKey(module)) {
				moduleCmdMap.put(module, new HashSet<Integer>());
			}

			len = cmdList.size();
			for (int j = 0; j < len; j++) {
				moduleCmdMap.get(module).add(
						((BigInteger) cmdList.get(j)).intValue());
			}
		}
		return moduleCmdMap;
	}

	/**
	 * Every command code of a module gains all process types of that module. Example: module A has
	 * codes {10, 11} and processes {3}, and module B has code {10} and processes {7}. The result
	 * is 10 → {3, 7} and 11 → {3}. A module with commands but no processes contributes nothing.
	 */
	private void constructCmdTable(Map<String, Set<Integer>> moduleCmdMap,
			Map<String, Set<Character>> moduleProcMap) {
		Set<Map.Entry<String, Set<Integer>>> moduleCmdMapEntrySet = moduleCmdMap.entrySet();
		for (Map.Entry<String, Set<Integer>> oneModuleCmdMap : moduleCmdMapEntrySet) {
			String module = oneModuleCmdMap.getKey();
			if (!moduleProcMap.containsKey(module)) {
				continue;
			}

			Set<Integer> cmdSet = oneModuleCmdMap.getValue();
			Set<Character> procSet = moduleProcMap.get(module);
			for (Integer cmdCode : cmdSet) {
				if (!cmdAddrTable.containsKey(cmdCode)) {
					cmdAddrTable.put(cmdCode, new HashSet<Character>());
				}

				cmdAddrTable.get(cmdCode).addAll(procSet);
			}
		}
	}

	/**
	 * A synchronous full-table request with timeout argument 60. A transport error is returned as
	 * is; otherwise the response's iResult decides success.
	 */
	private int queryCmdList(AsnGetCmdProcRsp rsp) {
		AsnGetCmdProcReq req = new AsnGetCmdProcReq();
		req.iUserID = 100;

		MSGHead head = MCProxyMSGHeadBuilder.buildMSGHead(
				AddressConstants.CmdCodes.TECMDCODE_GET_NEMGRCMD,
				AddressConstants.ProcessDefine.CMD_MC_MODULE_ID);
		int result = MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo()).sendMessage(head, req, rsp, 60);
		if (0 == result) {
			result = rsp.iResult;
		}

		if (0 != result) {
			logger.error("queryCmdList() failed, result = " + result);
		}
		return result;
	}

	/**
	 * Returns 0 at once if a load is already marked LOADING, without waiting for it. On success it
	 * parses the response and sets COMPLETE. On failure it resets to INIT, so the next
	 * ensureCmdAddress call retries synchronously. The remote call runs while the write lock is
	 * held, so lookups block for its whole duration.
	 */
	int refreshCmdTable() {
		int result = AddressConstants.FAILURE;

		if (AddressConstants.LoadStatus.LOADING == loadStatus) {
			return 0;
		}
		logger.info("refreshCmdTable(), begin...");

		lock.writeLock().lock();
		try {
			loadStatus = AddressConstants.LoadStatus.LOADING;

			AsnGetCmdProcRsp rsp = new AsnGetCmdProcRsp();
			result = queryCmdList(rsp);
			if (0 == result) {
				refreshed = true;
				parseCmdAddressTable(rsp);
				loadStatus = AddressConstants.LoadStatus.COMPLETE;
			} else {
				loadStatus = AddressConstants.LoadStatus.INIT;
			}
			logger.info("refreshCmdTable(), complete...");
		} finally {
			lock.writeLock().unlock();
		}

		return result;
	}

	/**
	 * Asks for the process types of one command code. On success it appends them to processes and
	 * leaves cmdAddrTable untouched.
	 */
	int getProcIDListFromMC(int cmdCode, List<Character> processes) {
		AsnGetCmdProcSingleReq req = new AsnGetCmdProcSingleReq();
		req.iUserID = 100;
		req.iCmdCode = cmdCode;

		AsnGetCmdProcSingleRsp rsp = new AsnGetCmdProcSingleRsp();

		MSGHead head = MCProxyMSGHeadBuilder.buildMSGHead(AddressConstants.CmdCodes.TECMDCODE_GET_NEMGRCMD_SIGNLE,
				AddressConstants.ProcessDefine.CMD_MC_MODULE_ID);

		int result = MsgProxy.getProxyService(ConnectManager
				.getDefaultProcessInfo()).sendMessage(head, req, rsp, 60);
		if (0 == result) {
			result = rsp.iResult;
		}
		if (0 != result) {
			logger.error("getProcIDListFromMC() failed, result = " + result);
		} else {
			parseCmdSingleTable(rsp, processes);
		}

		return result;
	}

	private void parseCmdSingleTable(AsnGetCmdProcSingleRsp rsp,
									 List<Character> processes) {
		AsnIntegerList procIDList = rsp.procTypeList;
		int procID;
		for (int i = 0; i < procIDList.size(); i++) {
			// Each BigInteger is narrowed to int and then to char, which keeps its low 16 bits.
			procID = ((BigInteger) procIDList.get(i)).intValue();
			processes.add((char) procID);
		}
	}

	/**
	 * Handles a pushed full table by replacing the cache the same way a successful refresh does,
	 * but it leaves loadStatus unchanged.
	 */
	@Override
	public final void processMessage(MSGPacketExt packet) {
		logger.debug("processMessage(), packet = " + packet);

		AsnGetCmdProcRsp rsp = new AsnGetCmdProcRsp();

		AsnCoder.deserialize(packet, rsp);

		lock.writeLock().lock();
		try {
			parseCmdAddressTable(rsp);
			refreshed = true;
		} finally {
			lock.writeLock().unlock();
		}
	}
}
