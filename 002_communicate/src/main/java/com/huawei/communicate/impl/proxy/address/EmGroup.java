/*
 * Caches management groups, each an owner process mapped to the processes associated with it, all
 * loaded by one request to the MC module. Per-process-type queries go to MC directly instead. The
 * constructor starts an asynchronous load, and queryAssociateProcesses loads synchronously while
 * the status is INIT and may reload when an owner is missing. loadEMGroup rebuilds the map under
 * the write lock while lookups read it under the read lock. loadStatus moves from INIT to LOADING
 * to COMPLETE and falls back to INIT on failure.
 */
package com.huawei.communicate.impl.proxy.address;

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
import com.huawei.communicate.proxy.Constants;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.proxy.address.MCProxyMSGHeadBuilder;
import com.huawei.communicate.util.threadpool.ThreadPool;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * 管理组
 * </pre>
 * 
 */
public class EmGroup
{
    private Logger logger = LoggerFactory.getLogger(EmGroup.class);
    /**
     * Lookups by owner rely on ProcessInfo equality over the type and handle built in
     * createProcessInfo.
     */
    private Map<ProcessInfo, Collection<ProcessInfo>> emGroups;
    private ReentrantReadWriteLock lock;
        
    private volatile int loadStatus = AddressConstants.LoadStatus.INIT;
    
    /**
     * Set by each successful load and cleared by a lookup that misses; queryAssociateProcesses
     * uses it to decide whether a miss triggers a reload.
     */
    private volatile boolean refreshed = false;
    
    /**
     * 构造方法
     */
    public EmGroup()
    {
        emGroups = new HashMap<ProcessInfo, Collection<ProcessInfo>>();
        lock = new ReentrantReadWriteLock();

        startLoad();
    }
    
    private void startLoad()
    {
        ThreadPool.getInstance().execute(new Runnable()
        {
            @Override
            public void run()
            {
                loadEMGroup();
            }
        });
    }
    
    private int ensureEmGroup()
    {
        int result = 0;
        if (AddressConstants.LoadStatus.INIT == loadStatus)
        {
            logger.info("ensureEmGroup(), loadStatus is init, will loadEMGroup()");
            
            result = loadEMGroup();
        }
        return result;
    }

    /**
     * 查询管理组列表 调用：AsnGetAllEMGroupReq & AsnGetAllEMGroupRsp
     * @return 0-成功 非0-错误码
     */
    private int loadEMGroup()
    {
        // A load already in progress makes this return 0 without waiting for it.
        if (AddressConstants.LoadStatus.LOADING == loadStatus)
        {
            return 0;
        }
        
        lock.writeLock().lock();
        try
        {
            loadStatus = AddressConstants.LoadStatus.LOADING;
            AsnGetAllEMGroupReq req = new AsnGetAllEMGroupReq();
            req.userID = Constants.USER_ID;
            MSGHead head = MCProxyMSGHeadBuilder.buildMSGHead(AddressConstants.CmdCodes.TECMDCODE_GET_ALLEMGROUP);
            AsnGetAllEMGroupRsp rsp = new AsnGetAllEMGroupRsp();
            // A transport failure or a non-zero rsp.result leaves emGroups unchanged and resets
            // the status to INIT so a later query retries.
            int result = MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo()).sendMessage(head, req, rsp, 60);
            if (0 == result)
            {
                result = rsp.result;
            }
            
            if (0 != result)
            {
                logger.error("loadEMGroup() failed, result = " + result);
                // 加载失败， 重置加载状态
                loadStatus = AddressConstants.LoadStatus.INIT;
            }
            else
            {
                refreshed = true;
                parseEmGroups(rsp);
                loadStatus = AddressConstants.LoadStatus.COMPLETE;
            }
            
            logger.info("loadEMGroup(), complete...");
            
            return result;
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }
    
    private void parseEmGroups(AsnGetAllEMGroupRsp rsp)
    {
        // Replaces the whole map; if the response names the same owner twice, the later group
        // wins.
        emGroups.clear();
        
        int n = rsp.allEMGroup.size();
        for (int i = 0; i < n; ++i)
        {
            AsnEMGroup emGroup = (AsnEMGroup) rsp.allEMGroup.get(i);
            ProcessInfo owner = createProcessInfo(emGroup.owner);
            Collection<ProcessInfo> processes = createAssociateProcesses(emGroup.assoProc);
            emGroups.put(owner, processes);
        }
            
        
    }
    
    private Collection<ProcessInfo> createAssociateProcesses(AsnAssociateProcess associate)
    {
        // Collected in a set, so an associated process listed twice appears once.
        Set<ProcessInfo> processes = new HashSet<ProcessInfo>(associate.size());
        
        int n = associate.size();
        for (int i = 0; i < n; ++i)
        {
            AsnFrameProcID procID = (AsnFrameProcID) associate.get(i);
            processes.add(createProcessInfo(procID));
        }
        
        return processes;
    }
    
    private ProcessInfo createProcessInfo(AsnFrameProcID procID)
    {
        // Both fields are narrowed to char, keeping their low 16 bits.
        return new ProcessInfo(Character.valueOf((char) procID.procType), Character.valueOf((char) procID.procHandle));
    }
    
    /**
     * 查询管理组关联进程列表
     * @param owner Process ID & Process Handle
     * @param processes 关联进程列表
     * @return 0-成功 非0-错误码
     */
    public int queryAssociateProcesses(ProcessInfo owner, Collection<ProcessInfo> processes)
    {
        // 第一步校验
        int result  = ensureEmGroup();
        
        Collection<ProcessInfo> tmp = null;
        lock.readLock().lock();
        try
        {
            // After a successful load that produced no groups this returns 0 with processes
            // unchanged and no reload; a failed synchronous load returns its error.
            if ((0 != result) || (emGroups.isEmpty() && refreshed))
            {
                logger.error("queryEMProcess(), result = " + result);
                return result;
            }
            
            tmp = emGroups.get(owner);
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        // A miss reloads only if refreshed was already false, and the miss itself clears it.
        // Trace: after a load refreshed is true, so the first miss only clears it. A second miss
        // reloads, which sets it true again, and the recursive call then misses without reloading,
        // so recursion goes at most one level.
        boolean reload = !refreshed;
        if (null == tmp)
        {
            refreshed = false;
        }
        if ((AddressConstants.LoadStatus.COMPLETE == loadStatus)  && (null == tmp) && reload)
        {
            if (logger.isDebugEnabled())
            {
                logger.info("queryAssociateProcesses(), not found good processes, will loadEMGroup()");
            }
            
            result = loadEMGroup();
            if (0 != result)
            {
                logger.info("loadEmGroup() failed, result = " + result);
                return result;
            }
            
            return queryAssociateProcesses(owner, processes);
        }
        else if ((null != tmp) && (!tmp.isEmpty()))
        {
            // Appends to processes; an owner mapped to an empty group adds nothing and still
            // returns 0.
            processes.addAll(tmp);
        }
        else if (logger.isDebugEnabled())
        {
            logger.error("queryAssociateProcesses() failed, emGroups not contain owner = " + owner);

        }
        
        return result;
    }
    
    /**
     * 查询进程列表分配信息 调用：AsnGetEmProcByProcTypeReq & AsnGetEmProcByProcTypeRsp
     * @param procType 进程类型
     * @param processes 进程ID & 进程Handle
     * @return 0-成功 非0-错误码
     */
    public int queryProcesses(char procType, Collection<ProcessInfo> processes)
    {
        // Queries MC on every call and never reads or updates the cached groups or the lock.
        AsnGetEmProcByProcTypeReq req = new AsnGetEmProcByProcTypeReq();
        req.procType = procType;
        MSGHead head = MCProxyMSGHeadBuilder.buildMSGHead(AddressConstants.CmdCodes.TECMDCODE_GET_EMPROC_BY_PROCTYPE);
        AsnGetEmProcByProcTypeRsp rsp = new AsnGetEmProcByProcTypeRsp();
        // Uses the sendMessage overload without a timeout, unlike loadEMGroup; rsp.errCode
        // replaces a zero transport result.
        int result = MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo()).sendMessage(head, req, rsp);
        if (0 == result)
        {
            result = rsp.errCode;
        }
        
        if (0 == result)
        {
            int size = rsp.procIDList.size();
            for (int i = 0; i < size; i++)
            {
                ProcessInfo processInfo = new ProcessInfo();
                AsnFrameProcID procID = (AsnFrameProcID) rsp.procIDList.get(i);
                // Entries of any other process type are skipped, so only exact matches for
                // procType are appended to processes.
                if (procType == (char)procID.procType)
                {
                    processInfo.setProcID((char) procID.procType);
                    processInfo.setProcHandle((char) procID.procHandle);
                    processes.add(processInfo); 
                }
            }
        }
        
        return result;
    }
        
}
