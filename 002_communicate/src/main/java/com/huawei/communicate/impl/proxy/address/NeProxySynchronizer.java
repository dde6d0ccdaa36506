/*
 * Every 15 minutes a single-thread timer rebuilds a device-to-owner map from the MC and hands it
 * to the subarea table. Each run clears the map, sends one asynchronous owner query through the
 * default process's proxy, and then polls the volatile load status every 10 seconds until the
 * reply callback marks it complete or failed. The reply callback counts packages, decodes each one
 * and records its device IDs under their owning process, and it finishes when the count reaches
 * the reply's total package count. The read-write lock guards the map, which the timer thread and
 * the callback both use.
 */
package com.huawei.communicate.impl.proxy.address;

import com.huawei.communicate.asn1.AsnDevIDListOfNEMgr;
import com.huawei.communicate.asn1.AsnFrameProcID;
import com.huawei.communicate.asn1.AsnGetDevOwnerReq;
import com.huawei.communicate.asn1.AsnGetDevOwnerRsp;
import com.huawei.communicate.core.AppAidedMsgReceiver;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.proxy.address.MCProxyMSGHeadBuilder;
import com.huawei.communicate.proxy.address.NeSubareaTable;
import com.huawei.communicate.util.asn.AsnCoder;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时从MC同步网元代理数据，并刷新到网元分区表
 */

public class NeProxySynchronizer
{
    private Logger logger = LoggerFactory.getLogger(NeProxySynchronizer.class);
    
    private NeSubareaTable neSubareaTable;
    
    /**
     * Maps a device ID to its owner processes; it is rebuilt on every sync, filled by the reply
     * callback and read only after loading completes.
     */
    private Map<Integer, List<ProcessInfo>> tmpNeOwner = new HashMap<Integer, List<ProcessInfo>>();
    
    private ReentrantReadWriteLock tmpNeAddrTableLock = new ReentrantReadWriteLock();
    
    /**
     * Command code placed in the request header built in startLoad.
     */
    private static final int TECMDCODE_REFRESH_ALLDEVOWNER_CACHE = 0x3FFBD9;
    
    private static final int LOAD_INIT = 0;
    
    private static final int LOAD_FAILED = -1;
    
    private static final int LOAD_COMPLETE = 1;
    
    /**
     * Volatile so the wait loop in doSyncNeProxy sees the value written by updateNeOwner from the
     * reply callback.
     */
    private volatile int loadStatus = LOAD_INIT;
     
    public NeProxySynchronizer(NeSubareaTable neSubareaTable)
    {
        this.neSubareaTable = neSubareaTable;
    }
    
    public void startSyncNeProxy()
    {
        logger.info("start sync neproxy timer.");
        // The initial delay equals the period, so the first sync runs 15 minutes after start
        // rather than at once, and the single thread keeps runs from overlapping.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        executor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                doSyncNeProxy();
            }
        }, SYNC_NE_PROXY_PERIOD, SYNC_NE_PROXY_PERIOD, TimeUnit.SECONDS);
    }
    
    /**
     * Seconds, because the schedule uses TimeUnit.SECONDS.
     */
    private static final long SYNC_NE_PROXY_PERIOD = 15 * 60;//15分钟
    
    /**
     * Milliseconds, because it is passed to Thread.sleep.
     */
    private static final long WAIT_NE_ADDR_LOAD_PERIOD = 10000;//10秒
    
    private void doSyncNeProxy()
    {
       
        // Cleared before the new query so that devices from the previous cycle do not carry over.
        clearNeOwner();
        
        // A nonzero send result ends this cycle and leaves the subarea table unchanged.
        if(0 != startLoad())
        {
            return;
        }
        
        try
        {
            // Only the callback sets a final status, so a finished load can wait up to 10 seconds
            // more before it is noticed.
            while(loadStatus != LOAD_COMPLETE && loadStatus !=LOAD_FAILED)
            {
                Thread.sleep(WAIT_NE_ADDR_LOAD_PERIOD);
            }         
        }
        catch(Exception e)
        {
            logger.error("wait ne proxy data load complete exception ", e);
        }
        
        if(loadStatus == LOAD_FAILED)
        {
            logger.error("load ne proxy data load falied.");
            return;
        }
        else
        {
            logger.info("load ne proxy data load success.");
        }
        
        try
        {
            // The read lock stops callback writes from changing the map while the subarea table
            // reads it.
            tmpNeAddrTableLock.readLock().lock();
            neSubareaTable.refreshNeOwnerFromNeProxy(tmpNeOwner);
        }
        finally
        {
            tmpNeAddrTableLock.readLock().unlock();
        }
    }
    
    private int startLoad()
    {
        // Reset first so that a final status left from the previous cycle does not end the wait
        // loop at once.
        loadStatus = LOAD_INIT;
        logger.info("start load ne proxy data from mc.");
        
        AsnGetDevOwnerReq req = new AsnGetDevOwnerReq();
        req.userID = 0x64;
        MSGHead head = MCProxyMSGHeadBuilder.buildMSGHead(TECMDCODE_REFRESH_ALLDEVOWNER_CACHE);

        // A new receiver is built for each request, so the package counter starts at 0 for every
        // sync.
        AppAidedMsgReceiver asyncMultiRec = new AppAidedMsgReceiver()
        {
            int revicePkgCount = 0;

            @Override
            protected boolean processMessage(MSGPacketExt msg)
            {
                // The counter includes the current package, so after the third reply it is 3 when
                // compared with the total count.
                revicePkgCount++;
                return updateNeOwner(msg, revicePkgCount);
            }
            
			@Override
			protected int handleTimeout() {
				return 0;
			}
            
            @Override
            protected boolean isDispatchInvalidPacket()
            {
                return true;
            }
        };

        // A nonzero result is returned to doSyncNeProxy as a failure, and no callback will change
        // the status.
        int result = MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo()).sendAsyncMessage(head, req,
                asyncMultiRec, 60);
        if(0 != result)
        {
            logger.error("send msg to MC failed, result = " + result);
            return result;
        }
        
        return 0;
    }
    
    /**
     * Handles one reply package under the write lock and returns true once loading has ended. For
     * example, with totalPkgCnt 3, packages 1 and 2 return false and package 3 sets LOAD_COMPLETE
     * and returns true.
     */
    private boolean updateNeOwner(MSGPacketExt msg, int revicePkgCount)
    {
        logger.info("processMessage(), packet = " + msg);
        tmpNeAddrTableLock.writeLock().lock();
        try
        {
            // A nonzero header error code marks the whole load failed and returns true to end
            // reception.
            if('\0' != msg.mheader.errCode)
            {
                logger.error("get ne proxy data from mc failed, errorcode = " + msg.mheader.errCode);
                loadStatus = LOAD_FAILED;
                return true;
            }
            AsnGetDevOwnerRsp rsp = new AsnGetDevOwnerRsp();
            AsnCoder.deserialize(msg, rsp);
            // A total package count of -1 in the body is treated as a failure reply.
            if(-1 == rsp.totalPkgCnt)
            {
                logger.error("get ne proxy data from mc failed, rsp.totalPkgCnt = " + rsp.totalPkgCnt);
                loadStatus = LOAD_FAILED;
                return true;
            }
            parseNeAddressTable(rsp);
            // Only exact equality ends the load, so the count must reach the total package count.
            boolean isFinished = (revicePkgCount == rsp.totalPkgCnt);
            if(isFinished)
            {
                loadStatus = LOAD_COMPLETE;
            }
            return isFinished;
        }
        finally
        {
            tmpNeAddrTableLock.writeLock().unlock();
        }
    }

    /**
     * 解析应答中的网元归属列表
     * @param rsp 网元归属应答
     */
    private void parseNeAddressTable(AsnGetDevOwnerRsp rsp)
    {
        // Each entry lists device IDs together with the source process that owns them.
        int n = rsp.devOwnerList.size();
        for(int i = 0; i < n; i++)
        {
            AsnDevIDListOfNEMgr neMgr = (AsnDevIDListOfNEMgr)rsp.devOwnerList.get(i);
            addAddress(neMgr, neMgr.srcProcID);
        }
    }

    /**
     * 将进程登记为列表中各网元的归属进程
     * @param neMgr 网元ID列表
     * @param procID 归属进程
     */
    private void addAddress(AsnDevIDListOfNEMgr neMgr, AsnFrameProcID procID)
    {
        // Already held when called through updateNeOwner; ReentrantReadWriteLock lets the same
        // thread take the write lock again.
        tmpNeAddrTableLock.writeLock().lock();
        try
        {
            ProcessInfo processInfo = createProcessInfo(procID);
            if(null == processInfo)
            {
                // If the process ID is invalid, none of this entry's device IDs are recorded.
                return;
            }
            
            int n = neMgr.devIDList.size();
            for(int i = 0; i < n; i++)
            {
                // intValue keeps only the low 32 bits of the ASN.1 integer.
                int devID = ((BigInteger)neMgr.devIDList.get(i)).intValue();
                List<ProcessInfo> owners = null;
                if(tmpNeOwner.containsKey(devID))
                {
                    owners = tmpNeOwner.get(devID);
                }
                else
                {
                    owners = new LinkedList<ProcessInfo>();
                    tmpNeOwner.put(devID, owners);
                }
                
                // Uses ProcessInfo.equals, so the same process reported twice for one device is
                // kept once.
                if(!owners.contains(processInfo))
                {
                    owners.add(processInfo);
                }
            }
        }   
        finally
        {
            tmpNeAddrTableLock.writeLock().unlock();
        }
    }

    /**
     * 根据进程ID创建进程信息，进程类型和句柄都为0时返回null
     * @param procID 进程ID
     * @return ProcessInfo 进程信息
     */
    private ProcessInfo createProcessInfo(AsnFrameProcID procID)
    {
        // A process type and handle that are both zero count as an invalid owner.
        if(0 == procID.procType && 0 == procID.procHandle)
        {
            logger.error("get NeOwner from MC failed.");
            return null;
        }
        // The casts to char keep only the low 16 bits of each field.
        return new ProcessInfo(Character.valueOf((char)procID.procType), Character.valueOf((char)procID.procHandle));
    }

    /**
     * 清空临时网元归属表
     */
    private void clearNeOwner()
    {
        try
        {
            tmpNeAddrTableLock.writeLock().lock();
            tmpNeOwner.clear();
        }
        finally
        {
            tmpNeAddrTableLock.writeLock().unlock();
        }     
    }
    
}
