/*
 * Caches groups that map an owner process to its associated processes, loaded in full by one
 * remote request. The constructor schedules loadEMGroup on the thread pool.
 * queryAssociateProcesses loads synchronously while the status is INIT and then reads the map
 * under the read lock. loadEMGroup holds the write lock across the request and the parse, moving
 * loadStatus INIT → LOADING → COMPLETE, or back to INIT on failure. queryProcesses skips the cache
 * and sends a request on each call.
 */
package com.huawei.communicate.proxy.address;

import com.huawei.communicate.asn1.AsnAssociateProcess;
import com.huawei.communicate.asn1.AsnEMGroup;
import com.huawei.communicate.asn1.AsnFrameProcID;
import com.huawei.communicate.asn1.AsnGetAllEMGroupReq;
import com.huawei.communicate.asn1.AsnGetAllEMGroupRsp;
import com.huawei.communicate.asn1.AsnGetEmProcByProcTypeReq;
import com.huawei.communicate.asn1.AsnGetEmProcByProcTypeRsp;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.util.threadpool.ThreadPool;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EmGroup {

	private Logger logger;

	// 用来查询EMGROUP的map， 第一个进程是owner
	private Map<ProcessInfo, Collection<ProcessInfo>> emGroups;

	private ReentrantReadWriteLock lock;

	private volatile int loadStatus;

	private volatile boolean refreshed;

	EmGroup() {
		logger = LoggerFactory.getLogger(EmGroup.class);
		// A plain HashMap, so every read and rebuild of it goes through lock.
		emGroups = new HashMap<ProcessInfo, Collection<ProcessInfo>>();
		lock = new ReentrantReadWriteLock();
		loadStatus = AddressConstants.LoadStatus.INIT;
		refreshed = false;

		startLoad();
	}

	private void startLoad() {
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				loadEMGroup();
			}
		});
	}

	private int ensureEmGroup() {
		int result = 0;

		if (AddressConstants.LoadStatus.INIT == loadStatus) {
			logger.info("ensureEmGroup(), loadStatus is init, will "
					+ "loadEMGroup()");
			result = loadEMGroup();
		}

		return result;
	}

	/**
	 * Returns 0 at once if a load is already marked LOADING. On failure it resets to INIT, so
	 * ensureEmGroup retries on the next query. On success it sets refreshed, parses, and then
	 * marks COMPLETE.
	 */
	private int loadEMGroup() {
		int result;

		if (AddressConstants.LoadStatus.LOADING == loadStatus) {
			return 0;
		}

		lock.writeLock().lock();
		try {
			loadStatus = AddressConstants.LoadStatus.LOADING;
			AsnGetAllEMGroupReq req = new AsnGetAllEMGroupReq();
			req.userID = 100;
			MSGHead head = MCProxyMSGHeadBuilder.buildMSGHead(AddressConstants.CmdCodes.TECMDCODE_GET_ALLEMGROUP);
			AsnGetAllEMGroupRsp rsp = new AsnGetAllEMGroupRsp();
			result = MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo()).sendMessage(head, req, rsp, 60);
			if (0 == result) {
				result = rsp.result;
			}

			if (0 != result) {
				logger.error("loadEMGroup() failed, result = " + result);
				loadStatus = AddressConstants.LoadStatus.INIT;
			} else {
				refreshed = true;
				parseEmGroups(rsp);
				loadStatus = AddressConstants.LoadStatus.COMPLETE;
			}
			logger.info("loadEMGroup(), complete...");
		} finally {
			lock.writeLock().unlock();
		}

		return result;
	}

	/**
	 * Replaces the whole map. If a later group has an owner equal to an earlier one, put
	 * overwrites the earlier group's processes.
	 */
	private void parseEmGroups(AsnGetAllEMGroupRsp rsp) {
		emGroups.clear();
		int n = rsp.allEMGroup.size();
		for (int i = 0; i < n; i++) {
			AsnEMGroup emGroup = (AsnEMGroup) rsp.allEMGroup.get(i);
			ProcessInfo owner = createProcessInfo(emGroup.owner);
			Collection<ProcessInfo> processes = createAssociateProcesses(emGroup.assoProc);
			emGroups.put(owner, processes);
		}
	}

	private Collection<ProcessInfo> createAssociateProcesses(
			AsnAssociateProcess associate) {
		Set<ProcessInfo> processes = new HashSet<ProcessInfo>(associate.size());
		int n = associate.size();
		for (int i = 0; i < n; ++i) {
			processes
					.add(createProcessInfo((AsnFrameProcID) associate.get(i)));
		}

		return processes;
	}

	/**
	 * Both fields are narrowed to char, which keeps their low 16 bits.
	 */
	private ProcessInfo createProcessInfo(AsnFrameProcID procID) {
		return new ProcessInfo(Character.valueOf((char) procID.procType),
				Character.valueOf((char) procID.procHandle));
	}

	/**
	 * Appends the processes associated with owner and returns 0, or returns the load error. If a
	 * load has succeeded but the map is empty, it returns 0 at once with nothing added. An unknown
	 * owner also yields 0 with nothing added.
	 */
	int queryAssociateProcesses(ProcessInfo owner,
								Collection<ProcessInfo> processes) {
		int result = AddressConstants.FAILURE;
		Collection<ProcessInfo> tmp = null;

		// The load runs before the read lock is taken, because loadEMGroup needs the write lock
		// and a held read lock cannot be upgraded.
		result = ensureEmGroup();
		lock.readLock().lock();
		try {
			if (0 != result || (emGroups.isEmpty() && refreshed)) {
				logger.error("queryEMProcess(), result = " + result);
				return result;
			}

			tmp = emGroups.get(owner);
		} finally {
			lock.readLock().unlock();
		}

		if (AddressConstants.LoadStatus.COMPLETE == loadStatus && null == tmp
				&& !refreshed) {
			if (logger.isDebugEnabled())
				logger.info("queryAssociateProcesses(), not found good "
						+ "processes, will loadEMGroup()");
			result = loadEMGroup();
			if (0 != result) {
				logger.info("loadEmGroup() failed, result = " + result);
				return result;
			} else {
				return queryAssociateProcesses(owner, processes);
			}
		}

		if (null != tmp && !tmp.isEmpty()) {
			processes.addAll(tmp);
		} else {
			if (logger.isDebugEnabled()) {
				logger.error("queryAssociateProcesses() failed, emGroups "
						+ "not contain owner = " + owner);
			}
		}

		return result;
	}

	/**
	 * Sends procType and keeps only the returned IDs whose type equals it, dropping other types
	 * from the response. This uses the sendMessage overload that has no timeout argument.
	 */
	int queryProcesses(char procType, Collection<ProcessInfo> processes) {
		int result;

		AsnGetEmProcByProcTypeReq req = new AsnGetEmProcByProcTypeReq();
		req.procType = procType;
		MSGHead head = MCProxyMSGHeadBuilder
				.buildMSGHead(AddressConstants.CmdCodes.TECMDCODE_GET_EMPROC_BY_PROCTYPE);
		AsnGetEmProcByProcTypeRsp rsp = new AsnGetEmProcByProcTypeRsp();

		result = MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo()).sendMessage(head, req, rsp);
		if (0 == result) {
			result = rsp.errCode;
		}

		if (0 == result) {
			int size = rsp.procIDList.size();

			ProcessInfo processInfo;
			AsnFrameProcID procID;
			for (int i = 0; i < size; i++) {
				processInfo = new ProcessInfo();
				procID = ((AsnFrameProcID) rsp.procIDList.get(i));
				if (procType == (char) procID.procType) {
					processInfo.setProcID((char) procID.procType);
					processInfo.setProcHandle((char) procID.procHandle);
					processes.add(processInfo);
				}
			}
		}

		return result;
	}
}
