/*
 * Keeps a table from NE ID to the processes that own that NE. The table is filled by one
 * asynchronous full load of all device owners and then kept current by add, delete and transfer
 * notifications, which arrive because the class registers itself as a message listener. Queries go
 * through queryAllNeOwnerProcess, which picks a path from loadStatus. During a full load it reads
 * the main table if its read lock is free and otherwise reads an increment table; a miss there is
 * filled by a synchronous single-NE request. After the load completes it reads the main table and
 * fills misses the same way, and before any load it starts one on the calling thread. Two
 * read-write locks guard the main map and the increment map separately.
 */
package com.huawei.communicate.proxy.address;

import com.huawei.communicate.asn1.AsnDevIDList;
import com.huawei.communicate.asn1.AsnDevIDListOfNEMgr;
import com.huawei.communicate.asn1.AsnFrameProcID;
import com.huawei.communicate.asn1.AsnGetDevOwnerReq;
import com.huawei.communicate.asn1.AsnGetDevOwnerRsp;
import com.huawei.communicate.core.AppAidedMsgReceiver;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.impl.proxy.SpecialNeTable;
import com.huawei.communicate.impl.proxy.address.AddressConstants;
import com.huawei.communicate.impl.proxy.address.EmGroup;
import com.huawei.communicate.proxy.Constants;
import com.huawei.communicate.proxy.ICommServiceAdapter;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.util.asn.AsnCoder;
import com.huawei.communicate.util.receive.AbstractLiteReceiver;
import com.huawei.communicate.util.threadpool.ThreadPool;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NeSubareaTable extends AbstractLiteReceiver {
    
    private Logger logger = LoggerFactory.getLogger(NeSubareaTable.class);
    /**
     * Main table from NE ID to owner processes, guarded by neAddrTableLock; lists built through
     * doAddAddress never hold the same ProcessInfo twice.
     */
    private Map<Integer, List<ProcessInfo>> neOwner = new HashMap<Integer, List<ProcessInfo>>();
    /**
     * Holds single-NE results fetched while a full load is running, so queries can be answered
     * without waiting for the main table's write lock; guarded by incrementNeAddrTableLock.
     */
    private Map<Integer, List<ProcessInfo>> incrementNeOwner = new HashMap<Integer, List<ProcessInfo>>();
    private ReentrantReadWriteLock neAddrTableLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock incrementNeAddrTableLock = new ReentrantReadWriteLock();
    // 0: not loaded, 1: full load in progress, 2: full load finished
    private volatile int loadStatus = AddressConstants.LoadStatus.INIT;
    private EmGroup emGroup;
    
    /**
     * Process whose comm adapter registers the listeners and whose proxy service sends every
     * request in this class.
     */
    private ProcessInfo info = ConnectManager.getDefaultProcessInfo();
    
    /**
     * Registers for the three NE-owner notification codes only when an adapter exists for the
     * default process, then hands the first full load to the thread pool so construction does not
     * wait for it.
     */
    public NeSubareaTable() {
        emGroup = new EmGroup();
        ICommServiceAdapter commImp = MsgProxy.getCommServiceAdapter(info);
        if (commImp != null) {
            commImp.addMessageListener(AddressConstants.CmdCodes.TECMDCODE_NOTIFY_NEMGR_ADD_NE, this);
            commImp.addMessageListener(AddressConstants.CmdCodes.TECMDCODE_NOTIFY_NEMGR_DEL_NE, this);
            commImp.addMessageListener(AddressConstants.CmdCodes.TECMDCODE_NOTIFY_NEMGR_TRANS_NE, this);
        }
        startLoad();
    }
    
    private void startLoad() {
        ThreadPool.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                refreshOwnerProcess();
            }
        });
    }
    
    /**
     * Returns 0 at once if a load is already LOADING, so a second caller does not start another.
     * The write lock is held while the full-load request is sent. The status then stays LOADING
     * until updataNeOwner sees the last packet or an error, or until the receiver times out.
     */
    private int refreshOwnerProcess() {
        if (AddressConstants.LoadStatus.LOADING == loadStatus) {
            return 0;
        }
        loadStatus = AddressConstants.LoadStatus.LOADING;
        neAddrTableLock.writeLock().lock();
        try {
            int result = doLoad();
            logger.info("refreshOwnerProcess() complete");
            
            return result;
        }
        finally {
            neAddrTableLock.writeLock().unlock();
        }
        
    }
    
    /**
     * A failed send resets the status to INIT, so the next query in queryAllNeOwnerProcess tries
     * the full load again.
     */
    private int doLoad() {
        int result = fullLoad(createGetDevOwnerReq());
        if (0 != result) {
            logger.info("refreshOwnerProcess() failed result = " + result);
            loadStatus = AddressConstants.LoadStatus.INIT;
        }
        return result;
    }
    
    /**
     * Callers pass clearOld as false, so each packet or single-NE response is merged into the
     * existing table. The nested lock in addAddress works because the write lock is re-entrant for
     * the holding thread.
     */
    private void parseNeAddressTable(AsnGetDevOwnerRsp rsp, boolean clearOld) {
        neAddrTableLock.writeLock().lock();
        if (clearOld) {
            neOwner.clear();
        }
        int n = rsp.devOwnerList.size();
        for (int i = 0; i < n; i++) {
            AsnDevIDListOfNEMgr neMgr = (AsnDevIDListOfNEMgr) rsp.devOwnerList.get(i);
            addAddress(neMgr, neMgr.srcProcID);
        }
        neAddrTableLock.writeLock().unlock();
    }
    
    private void addAddress(AsnDevIDListOfNEMgr neMgr, AsnFrameProcID procID) {
        neAddrTableLock.writeLock().lock();
        try {
            doAddAddress(neMgr, procID, neOwner);
        }
        finally {
            neAddrTableLock.writeLock().unlock();
        }
    }
    
    /**
     * A proc ID whose type and handle are both 0 means the owner could not be found; null makes
     * doAddAddress skip every NE in that entry. Each field is narrowed to a char.
     */
    private ProcessInfo createProcessInfo(AsnFrameProcID procID) {
        if ((procID.procType == 0) && (procID.procHandle == 0)) {
            logger.error("getNeOwner from MC failed");
            return null;
        }
        return new ProcessInfo(Character.valueOf((char) procID.procType), Character.valueOf((char) procID.procHandle));
    }
    
    private AsnGetDevOwnerReq createGetDevOwnerReq() {
        AsnGetDevOwnerReq req = new AsnGetDevOwnerReq();
        req.userID = Constants.USER_ID;
        return req;
    }
    
    /**
     * Synchronous single request. A transport result of 0 is replaced by the response's own
     * result, so a failure on either level is returned and logged.
     */
    private int incrementLoad(AsnGetDevOwnerReq req, AsnGetDevOwnerRsp rsp) {
        MSGHead head = MCProxyMSGHeadBuilder.buildMSGHead(AddressConstants.CmdCodes.TECMDCODE_GET_DEVOWNER);
        int result = MsgProxy.getProxyService(info).sendMessage(head, req, rsp, 60);
        if (0 == result) {
            result = rsp.result;
        }
        
        if (0 != result) {
            logger.error("incrementLoad() failed, result = " + result);
        }
        
        return result;
    }
    
    /**
     * Sends one request for all device owners; the answer may span several packets, each handed to
     * updataNeOwner. The returned value only reports whether sending succeeded, not whether
     * loading finished.
     */
    private int fullLoad(AsnGetDevOwnerReq req) {
        
        MSGHead head = MCProxyMSGHeadBuilder.buildMSGHead(AddressConstants.CmdCodes.TECMDCODE_GET_ALLDEVOWNER);
        AppAidedMsgReceiver asyncMultiRec = new AppAidedMsgReceiver() {
            
            // Counts the packets passed to processMessage. updataNeOwner compares it with
            // totalPkgCnt, so with a total of 3 the third packet marks the load COMPLETE.
            int revicePkgCount = 0;
            
            @Override
            protected boolean processMessage(MSGPacketExt msg) {
                revicePkgCount++;
                return updataNeOwner(msg, revicePkgCount);
            }
            
            @Override
            protected int handleTimeout() {
                // Resets to INIT so that a later query starts a new full load. Entries merged from
                // packets already received stay in neOwner.
                logger.error("fullLoad() timeout, received packets = " + revicePkgCount);
                loadStatus = AddressConstants.LoadStatus.INIT;
                return 0;
                
            }
            
            @Override
            protected boolean isDispatchInvalidPacket() {
                return true;
            }
            
        };
        
        int result = MsgProxy.getProxyService(info).sendAsyncMessage(head, req, asyncMultiRec, 60);
        if (0 != result) {
            logger.error("fullLoad() failed, result = " + result);
        }
        
        return result;
    }
    
    /**
     * Replaces the whole main table with the given map, but only after a full load has completed.
     * Before that the call is ignored, so a load in progress is not mixed with this data. The
     * caller's lists are stored as given.
     */
    public void refreshNeOwnerFromNeProxy(Map<Integer, List<ProcessInfo>> neProxyData) {
        if (AddressConstants.LoadStatus.COMPLETE != loadStatus) {
            logger.warn("do not refresh NeOwner from ne proxy, the ne addr do not load complete.");
            return;
        }
        
        neAddrTableLock.writeLock().lock();
        try {
            neOwner.clear();
            neOwner.putAll(neProxyData);
            logger.info("refresh NeOwner from ne proxy.");
        }
        finally {
            neAddrTableLock.writeLock().unlock();
        }
        
    }
    
    @SuppressWarnings("unchecked")
    private boolean updataNeOwner(MSGPacketExt msg, int revicePkgCount) {
        logger.info("processMessage(), packet = " + msg);
        neAddrTableLock.writeLock().lock();
        try {
            
            if ('\0' != msg.mheader.errCode) {
                logger.error("msg.mheader.errCode = " + msg.mheader.errCode);
                loadStatus = AddressConstants.LoadStatus.INIT;
                return true;
            }
            
            AsnGetDevOwnerRsp rsp = new AsnGetDevOwnerRsp();
            AsnCoder.deserialize(msg, rsp);
            
            if (-1 == rsp.totalPkgCnt) {
                logger.error("rsp.totalPkgCnt = " + rsp.totalPkgCnt);
                loadStatus = AddressConstants.LoadStatus.INIT;
                return true;
            }
            
            parseNeAddressTable(rsp, false);
            
            boolean isFinished = (revicePkgCount == rsp.totalPkgCnt);
            
            //如果接收完毕 加载成功
            if (isFinished) {
                loadStatus = AddressConstants.LoadStatus.COMPLETE;
            }
            return isFinished;
        }
        finally {
            neAddrTableLock.writeLock().unlock();
        }
    }
    
    /**
     * Collects the NE's owners and falls back to the special-NE table when that query fails or
     * finds no owner. It then appends the associated processes of each owner. These are gathered
     * in a separate list first, because adding to neOwnerList while iterating over it would throw
     * ConcurrentModificationException.
     */
    public int queryEMProcess(int neID, List<ProcessInfo> neOwnerList) {
        
        int result = queryAllNeOwnerProcess(neID, neOwnerList);
        
        if (0 != result || neOwnerList.isEmpty()) {
            result = getProcessesFromSpecialTable(neID, neOwnerList);
        }
        
        if (0 != result) {
            logger.error("query NE Owner Process fail , result = " + result);
            return result;
        }
        
        List<ProcessInfo> associatProcList = new LinkedList<ProcessInfo>();
        
        for (ProcessInfo owner : neOwnerList) {
            emGroup.queryAssociateProcesses(owner, associatProcList);
        }
        
        neOwnerList.addAll(associatProcList);
        return 0;
    }
    
    /**
     * Delegates directly to EmGroup to find processes by proc ID.
     */
    public int queryProcesses(char procID, Collection<ProcessInfo> processes) {
        return emGroup.queryProcesses(procID, processes);
    }
    
    /**
     * Requires exactly one owner and copies it into the caller's object through resetProcessInfo.
     * Zero or several owners give FAILURE, and unlike queryEMProcess there is no special-table
     * fallback.
     */
    public int queryNeOwnerProcess(int neID, ProcessInfo owner) {
        
        List<ProcessInfo> owners = new LinkedList<ProcessInfo>();
        
        int result = queryAllNeOwnerProcess(neID, owners);
        
        if (0 != result) {
            logger.error("queryNeOwnerProcess() failed, result = " + result);
            return result;
        }
        
        if (1 == owners.size()) {
            //only one EM, select one
            ProcessInfo[] infos = owners.toArray(new ProcessInfo[1]);
            owner.resetProcessInfo(infos[0]);
        }
        else {
            logger.error("queryNeOwnerProcess() owners.size() = " + owners.size());
            return AddressConstants.FAILURE;
        }
        
        return 0;
    }
    
    /**
     * Chooses a query path from the load status. In INIT it runs the full load on the calling
     * thread and recurses once the status has moved on. If the load has already reset the status
     * to INIT, the method returns 0 with owners left empty. A status matching none of the three
     * constants returns FAILURE.
     */
    int queryAllNeOwnerProcess(int neID, List<ProcessInfo> owners) {
        int result = AddressConstants.FAILURE;
        if (AddressConstants.LoadStatus.LOADING == loadStatus) {
            result = loadingStatusQuery(neID, owners);
        }
        else if (AddressConstants.LoadStatus.COMPLETE == loadStatus) {
            result = endLoadingStatusQuery(neID, owners);
        }
        else if (AddressConstants.LoadStatus.INIT == loadStatus) {
            result = refreshOwnerProcess();
            if (0 != result) {
                logger.error("queryAllNeOwnerProcess()-->refreshOwnerProcess() failed");
            }
            else if (AddressConstants.LoadStatus.INIT != loadStatus) {
                result = queryAllNeOwnerProcess(neID, owners);
            }
        }
        return result;
    }
    
    /**
     * tryLock keeps the query from blocking while a load holds the write lock; in that case the
     * increment table is read instead. A miss in either table fetches this one NE into the
     * increment table.
     */
    private int loadingStatusQuery(int neID, Collection<ProcessInfo> owners) {
        Collection<ProcessInfo> tmp = null;
        
        if (neAddrTableLock.readLock().tryLock()) {
            tmp = getNeOwnerProcess(neID);
            neAddrTableLock.readLock().unlock();
        }
        else {
            tmp = getNeOwnerProcessFromIncrementTable(neID);
        }
        
        if (null != tmp && !tmp.isEmpty()) {
            owners.addAll(tmp);
            return 0;
        }
        
        //如果在增量表中没有找到
        return getNeOwnerProcessFromSocketByIncrement(neID, true, owners);
    }
    
    /**
     * Clears the increment table before a miss is fetched. The fetch itself writes into the main
     * table, because isIncrement is false.
     */
    private int endLoadingStatusQuery(int neID, List<ProcessInfo> owners) {
        List<ProcessInfo> tmp = getNeOwnerProcess(neID);
        
        if (null != tmp && !tmp.isEmpty()) {
            owners.addAll(tmp);
            return 0;
        }
        
        //否则增量表初始化后添加
        incrementNeAddrTableLock.writeLock().lock();
        try {
            incrementNeOwner.clear();
        }
        finally {
            incrementNeAddrTableLock.writeLock().unlock();//释放写锁
        }
        
        return getNeOwnerProcessFromSocketByIncrement(neID, false, owners);
    }
    
    /**
     * After a successful fetch it re-reads the table the fetch wrote to. It returns FAILURE if the
     * NE is still absent, for example when the response listed it under an all-zero proc ID.
     */
    private int getNeOwnerProcessFromSocketByIncrement(int neID, boolean isIncrement, Collection<ProcessInfo> owners) {
        int result = getIncrementTableFromSocket(neID, isIncrement);
        if (0 != result) {
            logger.error("getAddTableFromSocket() failed, result = " + result);
            return result;
        }
        
        Collection<ProcessInfo> tmp = null;
        if (isIncrement) {
            tmp = getNeOwnerProcessFromIncrementTable(neID);
        }
        else {
            tmp = getNeOwnerProcess(neID);
        }
        
        if (null != tmp && !tmp.isEmpty()) {
            owners.addAll(tmp);
            return 0;
        }
        logger.error("getAddTableFromSocket() failed, beause getNeOwnerProcessFromIncrementTable() failed");
        return AddressConstants.FAILURE;
    }
    
    /**
     * The request names only neID. The response goes into the main table after loading and into
     * the increment table during loading.
     */
    private int getIncrementTableFromSocket(int neID, boolean isIncrement) {
        AsnGetDevOwnerReq req = createGetDevOwnerReq();
        AsnDevIDList devlst = new AsnDevIDList();
        devlst.add(BigInteger.valueOf(neID));
        req.devIDList = devlst;
        
        AsnGetDevOwnerRsp rsp = new AsnGetDevOwnerRsp();
        int result = incrementLoad(req, rsp);
        if (0 == result) {
            result = rsp.result;
        }
        
        if (0 != result) {
            logger.error("getAddTableFromSocket() failed, result = " + result);
            return result;
        }
        
        if (!isIncrement) {
            parseNeAddressTable(rsp, false);
        }
        else {
            parseIncrementNeOwnerTable(rsp);
        }
        return result;
    }
    
    /**
     * Counterpart of parseNeAddressTable for the increment map; it never clears, so fetched NEs
     * accumulate until endLoadingStatusQuery clears them.
     */
    private void parseIncrementNeOwnerTable(AsnGetDevOwnerRsp rsp) {
        incrementNeAddrTableLock.writeLock().lock();
        int n = rsp.devOwnerList.size();
        for (int i = 0; i < n; i++) {
            AsnDevIDListOfNEMgr neMgr = (AsnDevIDListOfNEMgr) rsp.devOwnerList.get(i);
            addIncrementAddress(neMgr, neMgr.srcProcID);
        }
        incrementNeAddrTableLock.writeLock().unlock();
    }
    
    /**
     * Adds the process to each listed device ID, creating the list on first use and skipping a
     * process already present by equals. Example: with devIDList [5, 7] and 5 already owned by P,
     * a new entry for P leaves 5 unchanged and maps 7 to [P]. intValue keeps only the low 32 bits
     * of each ID.
     */
    private void doAddAddress(AsnDevIDListOfNEMgr neMgr, AsnFrameProcID procID,
        Map<Integer, List<ProcessInfo>> willBeAdded) {
        ProcessInfo processInfo = createProcessInfo(procID);
        
        if (null == processInfo) {
            return;
        }
        
        
        int n = neMgr.devIDList.size();
        for (int i = 0; i < n; i++) {
            int devID = ((BigInteger) neMgr.devIDList.get(i)).intValue();
            
            List<ProcessInfo> owners;
            if (willBeAdded.containsKey(devID)) {
                owners = willBeAdded.get(devID);
            }
            else {
                owners = new LinkedList<ProcessInfo>();
                willBeAdded.put(devID, owners);
            }
            
            if (!owners.contains(processInfo)) {
                owners.add(processInfo);
            }
        }
    }
    
    private void addIncrementAddress(AsnDevIDListOfNEMgr neMgr, AsnFrameProcID procID) {
        incrementNeAddrTableLock.writeLock().lock();
        try {
            doAddAddress(neMgr, procID, incrementNeOwner);
        }
        finally {
            incrementNeAddrTableLock.writeLock().unlock();
        }
    }
    
    /**
     * Returns the list stored in the map itself, not a copy; callers in this class only read it
     * through addAll.
     */
    private List<ProcessInfo> getNeOwnerProcess(int neID) {
        
        neAddrTableLock.readLock().lock();
        
        List<ProcessInfo> processes = neOwner.get(neID);
        neAddrTableLock.readLock().unlock();
        
        return processes;
    }
    
    private Collection<ProcessInfo> getNeOwnerProcessFromIncrementTable(int neID) {
        incrementNeAddrTableLock.readLock().lock();
        
        Collection<ProcessInfo> processes = incrementNeOwner.get(neID);
        
        incrementNeAddrTableLock.readLock().unlock();
        return processes;
    }
    
    /**
     * Looks up the process IDs listed for this NE in SpecialNeTable and asks EmGroup for the
     * processes of each one. Results go through a set, so a process returned for several IDs is
     * added to container once.
     */
    private int getProcessesFromSpecialTable(int neID, Collection<ProcessInfo> container) {
        List<Character> procIDList = SpecialNeTable.getProcessesByNeID(neID);
        Iterator<Character> iter = procIDList.iterator();
        Set<ProcessInfo> set = new HashSet<ProcessInfo>();
        
        int result = AddressConstants.FAILURE;
        while (iter.hasNext()) {
            int errorCode = queryProcesses(iter.next(), set);
            if (0 != result) {
                result = errorCode;
            }
        }
        
        container.addAll(set);
        
        return result;
    }
    
    /**
     * Matches exactly the three codes registered in the constructor.
     */
    private boolean isSupportedCmd(int cmdCode) {
        return (AddressConstants.CmdCodes.TECMDCODE_NOTIFY_NEMGR_ADD_NE == cmdCode
            || AddressConstants.CmdCodes.TECMDCODE_NOTIFY_NEMGR_DEL_NE == cmdCode
            || AddressConstants.CmdCodes.TECMDCODE_NOTIFY_NEMGR_TRANS_NE == cmdCode);
    }
    
    @Override
    public void processMessage(MSGPacketExt packet) {
        int cmdCode = packet.mheader.cmdCode;
        logger.info("processMessage(), packet = " + packet + "cmdCode = " + cmdCode);
        if (!isSupportedCmd(cmdCode)) {
            logger.info("processMessage(), unknow cmdCode, packet = " + packet + "cmdCode = " + cmdCode);
            return;
        }
        
        AsnDevIDListOfNEMgr rsp = decodeNEOwnerChangeEvent(packet);
        
        switch (cmdCode) {
        
            case AddressConstants.CmdCodes.TECMDCODE_NOTIFY_NEMGR_ADD_NE:
                notifyNEAdded(rsp);
                break;
            case AddressConstants.CmdCodes.TECMDCODE_NOTIFY_NEMGR_DEL_NE:
                notifyNEDeleted(rsp);
                break;
            case AddressConstants.CmdCodes.TECMDCODE_NOTIFY_NEMGR_TRANS_NE:
                notifyNETransfered(rsp);
                break;
            default:
                logger.info("processMessage(), receive a unknown msgpacket");
                break;
        }
    }
    
    private AsnDevIDListOfNEMgr decodeNEOwnerChangeEvent(MSGPacketExt packet) {
        AsnDevIDListOfNEMgr rsp = new AsnDevIDListOfNEMgr();
        AsnCoder.deserialize(packet, rsp);
        return rsp;
    }
    
    /**
     * Drops every existing owner of the listed NEs, then adds a single owner: snkProcID when
     * present, otherwise srcProcID. If that proc ID is all-zero, the NEs end up with no entry at
     * all.
     */
    public void notifyNEAdded(AsnDevIDListOfNEMgr event) {
        neAddrTableLock.writeLock().lock();
        int n = event.devIDList.size();
        for (int i = 0; i < n; i++) {
            int devID = ((BigInteger) event.devIDList.get(i)).intValue();
            neOwner.remove(devID);
        }
        neAddrTableLock.writeLock().unlock();
        
        addAddress(event, ((event.snkProcID != null) ? event.snkProcID : event.srcProcID));
    }
    
    /**
     * Removes each listed NE; IDs not in the table are logged and skipped.
     */
    private void notifyNEDeleted(AsnDevIDListOfNEMgr event) {
        neAddrTableLock.writeLock().lock();
        int n = event.devIDList.size();
        for (int i = 0; i < n; i++) {
            int devID = ((BigInteger) event.devIDList.get(i)).intValue();
            if (!neOwner.containsKey(devID)) {
                logger.warn("neOwner not contains key-->" + devID);
                continue;
            }
            neOwner.remove(devID);
        }
        neAddrTableLock.writeLock().unlock();
    }
    
    /**
     * Gives each listed NE that is already in the table a new single-element list holding the sink
     * process. NEs not yet in the table are not added, and a null or all-zero sink leaves the
     * table unchanged.
     */
    private void notifyNETransfered(AsnDevIDListOfNEMgr event) {
        neAddrTableLock.writeLock().lock();
        
        ProcessInfo target = (event.snkProcID != null) ? createProcessInfo(event.snkProcID) : null;
        if (null == target) {
            neAddrTableLock.writeLock().unlock();
            return;
        }
        
        int n = event.devIDList.size();
        for (int i = 0; i < n; i++) {
            int devID = ((BigInteger) event.devIDList.get(i)).intValue();
            if (!neOwner.containsKey(devID)) {
                logger.warn("neOwner not contains key-->" + devID);
                continue;
            }
            neOwner.remove(devID);
            List<ProcessInfo> processInfos = new LinkedList<ProcessInfo>();
            processInfos.add(target);
            neOwner.put(devID, processInfos);
        }
        
        neAddrTableLock.writeLock().unlock();
    }
    
}
