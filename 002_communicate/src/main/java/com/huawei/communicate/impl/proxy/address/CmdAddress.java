/*
 * Resolves a command code to the set of process types that handle it. It keeps a cached table
 * built from one full query to the MC module, and falls back to a per-code query when a code is
 * missing. The constructor subscribes to the reload command code and starts an asynchronous load,
 * while a query loads synchronously if the status is still INIT. A full load fetches two lists,
 * module path to command codes and process type to module paths, and joins them on the module
 * path. It rebuilds cmdAddrTable under the write lock, and queries read it under the read lock.
 */
package com.huawei.communicate.impl.proxy.address;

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
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.proxy.Constants;
import com.huawei.communicate.proxy.IProxyService;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.proxy.address.MCProxyMSGHeadBuilder;
import com.huawei.communicate.util.receive.AbstractLiteReceiver;
import com.huawei.communicate.util.threadpool.ThreadPool;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令寻址
 * 
 */
public class CmdAddress extends AbstractLiteReceiver
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CmdAddress.class);
    /**
     * Timeout handed to sendMessage for both the full-table and the single-code request, in
     * whatever unit IProxyService uses.
     */
    private static final int TIME_OUT = 60;
    
    /** 命令码寻址 ，只包括模块/进程处理类型 */
    private Map<Integer, Set<Character>> cmdAddrTable = new ConcurrentHashMap<>();

    /**
     * refreshCmdTable holds the write lock across the whole network query and rebuild, so readers
     * in queryProcessesByCmdCode wait for a load to finish instead of seeing a half-built table.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    
    /**
     * 加载状态
     */
    private volatile int loadStatus = AddressConstants.LoadStatus.INIT;
    
    /**
     * Set to true by each successful full load in refreshCmdTable, before the table is rebuilt.
     */
    private volatile boolean refreshed = false;
    
    /**
     * 构造方法
     */
    public CmdAddress()
    {
        // Without a proxy service for the default process no reload notifications arrive, but the
        // initial load is still started.
        IProxyService proxyServiece = MsgProxy.getProxyService(Configuration.getInstance().getDefaultProcessInfo());
        if (null != proxyServiece)
        {
            proxyServiece.addMessageListener(AddressConstants.CmdCodes.FRAMECMDCODE_RELOAD_SVC_INFO, this);
        }
        // Runs the first load on a pool thread so construction does not wait on the MC round trip;
        // an early query may then block on the read lock until that load releases the write lock.
        startLoad();
    }

    private void startLoad()
    {
        ThreadPool.getInstance().execute(new Runnable()
        {
            @Override
            public void run()
            {
                refreshCmdTable();
            }
        });
    }
    
    /**
     * 查询命令码接收进程。
     * @param cmdCode 命令码。
     * @param processes 返回的进程ID列表。
     * @return 0：正常。 其它：异常。
     */
    public int queryProcessesByCmdCode(int cmdCode, List<Character> processes)
    {
        // 确保命令码表已加载
        int result = ensureCmdAddress();
        Set<Character> procIDs = null;
        
        lock.readLock().lock();
        try
        {
            // The load result is checked inside the read lock; a failed synchronous load returns
            // its error code and leaves processes untouched.
            if (0 != result)
            {
                LOGGER.info("getProcessesByCmdCode(), cmdCode = {} result = {}", cmdCode, result);
                return result;
            }
            
            procIDs = cmdAddrTable.get(cmdCode);
        }
        finally
        {
            lock.readLock().unlock();
        }

        // A code missing from a completed table schedules an asynchronous reload only while
        // refreshed is false, and this call does not wait for that reload.
        if ((AddressConstants.LoadStatus.COMPLETE == loadStatus) && (null == procIDs) && !refreshed)
        {
            LOGGER.info("getProcessesByCmdCode(), not found good processes, will refreshCmdTable()");
            
            startLoad();
        }
        
        if (null != procIDs)
        {
            // Cached process types are appended, so entries already in processes are kept, and
            // their order follows the HashSet iteration order.
            processes.addAll(procIDs);
        }
        else
        {
            // 命令向MC模块进行询问
            result = getProcIDListFromMC(cmdCode, processes);
        }
        
        return result;
    }
    
    private int ensureCmdAddress()
    {
        int result = 0;
        // Only INIT triggers a synchronous load; in LOADING or COMPLETE this returns 0 at once and
        // the caller reads whatever the table currently holds.
        if (AddressConstants.LoadStatus.INIT == loadStatus)
        {
            LOGGER.info("ensureCmdAddress(), loadStatus is init, will refreshCmdTable()");
            
            result = refreshCmdTable();
        }
        return result;
    }
    
    /**
     * 解析命令码消息
     * @param cmdRsp 获取命令码参数
     */
    private void parseCmdAddressTable(AsnGetCmdProcRsp cmdRsp)
    {
        // Called only from refreshCmdTable while it holds the write lock, so readers never observe
        // the table between clear and rebuild.
        if (null != cmdAddrTable)
        {
            cmdAddrTable.clear();
        }
        else
        {
            cmdAddrTable = new ConcurrentHashMap<>();
        }

        AsnMoudleCmdList cmdList = cmdRsp.moudleCmdList;
        AsnProcMoudleList procList = cmdRsp.procMoudleList;
        
        Map<String,  Set<Integer>> moduleCmdMap = getModuleCmdMap(cmdList);
        Map<String, Set<Character>> moduleProcMap = getModuleProcMap(procList);
        
        constructCmdTable(moduleCmdMap, moduleProcMap);
        
        moduleCmdMap.clear();
        moduleProcMap.clear();
        
    }
    
    /**
     * Inverts the process-to-modules response into module path to process types; a module served
     * by several process types collects all of them, and repeats collapse in the set.
     */
    private Map<String, Set<Character>> getModuleProcMap(AsnProcMoudleList procModuleList)
    {
        Map<String, Set<Character>> moduleProcMap = new ConcurrentHashMap<>();
        
        AsnProcMoudleNode procModuleNode = null;
        AsnOctStringList moduleList = null;
        String module = null;
        for (Object obj : procModuleList)
        {
            procModuleNode = (AsnProcMoudleNode)obj;
            moduleList = (AsnOctStringList) procModuleNode.cMoudlelist;
            for (Object octStr : moduleList)
            {
                // Module paths are decoded as UTF-8 here and in getModuleCmdMap, so keys from the
                // two lists match only when both carry identical bytes.
                module = new String((byte[])octStr, StandardCharsets.UTF_8);
                if (!moduleProcMap.containsKey(module))
                {
                    moduleProcMap.put(module, new HashSet<Character>());
                }
                
                // procType is narrowed to char, which keeps its low 16 bits.
                moduleProcMap.get(module).add((char)procModuleNode.procType);
            }
        }
        return moduleProcMap;
    }
    
    /**
     * Builds module path to command codes; nodes that repeat a module path merge their codes into
     * one set.
     */
    private Map<String, Set<Integer>> getModuleCmdMap(AsnMoudleCmdList moduleCmdList)
    {
        
        Map<String, Set<Integer>> moduleCmdMap = new ConcurrentHashMap<>();
        
        AsnIntegerList cmdList = null;
        String module = null;
        
        for (Object obj : moduleCmdList)
        {
            AsnMoudleCmdNode moduleCmdNode = (AsnMoudleCmdNode)obj;
            cmdList = (AsnIntegerList)moduleCmdNode.iCmdCodeList;
            
            module = new String(moduleCmdNode.cMoudlePath, StandardCharsets.UTF_8);
            if (!moduleCmdMap.containsKey(module))
            {
                moduleCmdMap.put(module, new HashSet<Integer>());
            }
            
            for (Object object : cmdList)
            {
                BigInteger bigInteger = (BigInteger)object;
                // BigInteger.intValue keeps only the low 32 bits, so a code outside the int range
                // wraps instead of failing.
                moduleCmdMap.get(module).add(bigInteger.intValue());
            }
        }
        return moduleCmdMap;
    }
    /**
     * 构造命令码表
     * @param moduleCmdMap moduleCmdMap
     * @param moduleProcMap moduleProcMap
     */
    private void constructCmdTable(Map<String, Set<Integer>> moduleCmdMap, Map<String, Set<Character>> moduleProcMap)
    {
        // Joins the two maps on module path: if module A has codes {1, 2} served by types {3, 4}
        // and module B has code {2} served by type {5}, the table becomes 1 → {3, 4} and 2 → {3,
        // 4, 5}. Modules with codes but no process entry are skipped, and modules with processes
        // but no codes add nothing.
        Set<Map.Entry<String, Set<Integer>>> moduleCmdMapEntrySet = moduleCmdMap.entrySet();
        
        for (Map.Entry<String, Set<Integer>> oneModuleCmdMap : moduleCmdMapEntrySet)
        {
            String module = oneModuleCmdMap.getKey();
            
            if (!moduleProcMap.containsKey(module))
            {
                continue;
            }
            
            Set<Integer> cmdSet = oneModuleCmdMap.getValue();
            Set<Character> procSet = moduleProcMap.get(module);
            
            for (Integer cmdCode : cmdSet)
            {
                if (!cmdAddrTable.containsKey(cmdCode))
                {
                    cmdAddrTable.put(cmdCode, new HashSet<Character>());
                }
                
                cmdAddrTable.get(cmdCode).addAll(procSet);
            }
        }
    }
    
    /**
     * 查询命令表
     * @param rsp 命令码查询响应
     * @return 0：正常；其它：异常
     */
    private int queryCmdList(AsnGetCmdProcRsp rsp)
    {
        // Returns -3 without sending when no proxy service exists; otherwise a zero transport
        // result is replaced by the response's own iResult, so either kind of failure comes back
        // non-zero.
        IProxyService proxyService = MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo());
        if (null == proxyService)
        {
            LOGGER.error("queryCmdList() failed, proxyService is null.");
            return -3;
        }        
        AsnGetCmdProcReq req = new AsnGetCmdProcReq();
        
        req.iUserID = Constants.USER_ID;
        MSGHead head = MCProxyMSGHeadBuilder.buildMSGHead(AddressConstants.CmdCodes.TECMDCODE_GET_NEMGRCMD, (byte) 0);

        int result = proxyService.sendMessage(head, req, rsp, TIME_OUT);
        if (0 == result)
        {
            result = rsp.iResult;
        }
        if (0 != result)
        {
            LOGGER.error("queryCmdList() failed, result = {}", result);
        }
        
        return result;
    }

    /**
     * 查询命令码表
     * @return 0：正常；其它：异常
     */
    public int refreshCmdTable()
    {
        // Returns 0 without waiting when a load is already running, so a caller may go on to read
        // a table that is still empty or holds the previous contents.
        if (AddressConstants.LoadStatus.LOADING == loadStatus){
            return 0;
        }
        LOGGER.info("refreshCmdTable(), begin...");
        lock.writeLock().lock();
        try{
            loadStatus = AddressConstants.LoadStatus.LOADING;
            AsnGetCmdProcRsp rsp = new AsnGetCmdProcRsp();
            int result = queryCmdList(rsp);
            if (0 == result){
                // refreshed and the table change only on success; a failure keeps the previous
                // table contents and resets the status to INIT, so the next query retries
                // synchronously.
                refreshed = true;
                parseCmdAddressTable(rsp);
                loadStatus = AddressConstants.LoadStatus.COMPLETE;
            }
            else{
                //加载失败， 回归到初始状态
                loadStatus = AddressConstants.LoadStatus.INIT;
            }
            LOGGER.info("refreshCmdTable(), complete...");
            return result;
        }
        finally{
            lock.writeLock().unlock();
        }
    }

    /*
     * 从MC模块查询命令码对应的进程列表
     * @param cmdCode cmdCode
     * @param processes processes
     */
    int getProcIDListFromMC(int cmdCode, List<Character> processes){
        // Asks MC about one command code; the answer is not stored in cmdAddrTable, so each
        // further miss for the same code sends another request.
        AsnGetCmdProcSingleReq req = new AsnGetCmdProcSingleReq();
        req.iUserID = Constants.USER_ID;
        req.iCmdCode = cmdCode;
        AsnGetCmdProcSingleRsp rsp = new AsnGetCmdProcSingleRsp();

        MSGHead head = MCProxyMSGHeadBuilder.buildMSGHead(AddressConstants.CmdCodes.TECMDCODE_GET_NEMGRCMD_SIGNLE, (byte) 0);
        
        IProxyService proxyService = MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo());
        int result = proxyService.sendMessage(head, req, rsp, TIME_OUT);
        if (0 == result){
            result = rsp.iResult;
        }
        
        if (0 != result){
            LOGGER.error("getProcIDListFromMC() failed, result {}", result);
        }
        else{
            // processes is filled only when both the transport result and rsp.iResult are 0.
            parseCmdSingleTable(rsp, processes);
        }

        return result;
    }
    
    private void parseCmdSingleTable(AsnGetCmdProcSingleRsp rsp, List<Character> processes)
    {
        // 处理类型列表
        AsnIntegerList procIDList = rsp.procTypeList;
        for (Object obj : procIDList)
        {
            BigInteger bi = (BigInteger)obj;
            int procID = bi.intValue();
            // Each entry is narrowed to char, so BigInteger 7 becomes (char) 7.
            processes.add((char)procID);
        }
    }
    

    /**
     * 命令码变化通知回调接口
     * @param packet 收到的消息包
     */
    @Override
    public final void processMessage(MSGPacketExt packet)
    {
        LOGGER.debug("processMessage(), get cmd changed notify.");
        
        // Any message on the reload command code rebuilds the table synchronously on the receiving
        // thread, and the packet contents are not read.
        refreshCmdTable();
    }
}
