/*
 * Hands out one adapter and one proxy service per ProcessInfo, caching both in static HashMaps.
 * getProxyService reuses a cached proxy or builds a NEProxyService over the adapter from
 * getCommServiceAdapter, which connects through ConnectManager only on a cache miss.
 * removeProxyService drops both cache entries and removes and closes the connection, so the next
 * get call connects again. Every read or write of the two maps runs under the MsgProxy.class lock,
 * because plain HashMaps are not thread-safe.
 */
package com.huawei.communicate.proxy;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommService;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.impl.CommServiceAdapterImpl;
import com.huawei.communicate.proxy.impl.NEProxyService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息代理<br>
 * 沟通模块、消息发送模块的门面类，提供获取CommService、IProxyService、ICommServiceAdapter的功能<br>
 */
public final class MsgProxy
{
    /**
     * 进程--代理服务缓存
     */
    private static Map<ProcessInfo, IProxyService> proxyCache = new HashMap<ProcessInfo, IProxyService>();

    /**
     * 进程--适配器缓存
     */
    private static Map<ProcessInfo, ICommServiceAdapter> adapterCache = new HashMap<ProcessInfo, ICommServiceAdapter>();

    private static Logger logger = LoggerFactory.getLogger(MsgProxy.class);

    /**
     * 构造函数
     */
    private MsgProxy()
    {
    }
    
    /**
     * 根据进程信息获取沟通服务
     *
     * @param processInfo 进程信息
     * @return 沟通服务，可能为null
     */
    public static CommService getCommService(ProcessInfo processInfo)
    {
        // Bypasses both caches and the class lock; nothing is stored here.
        CommService commService = ConnectManager.getCommService(processInfo);      
        return commService;
    }
    
    /**
     * 根据进程信息获取发送服务，结果会被缓存。
     *
     * @param processInfo 进程信息
     * @return IProxyService，用户请勿自行释放；获取适配器失败时为null
     */
    public static synchronized IProxyService getProxyService(ProcessInfo processInfo)
    {
        // Lookup uses ProcessInfo's equals and hashCode, so an equal ProcessInfo built elsewhere
        // finds the same entry.
        if (proxyCache.containsKey(processInfo))
        {
            IProxyService iProxyService = proxyCache.get(processInfo);
            logger.info("getProxyService: IProxyService: {}", iProxyService);
            return iProxyService;
        }
        // Re-enters the same class lock, which Java monitors allow. A null adapter is not cached,
        // so a later call tries to connect again.
        ICommServiceAdapter commServiceAdapter = getCommServiceAdapter(processInfo);
        if (commServiceAdapter == null)
        {
            logger.error("MsgProxy.getProxyService, ICommServiceAdapter null");
            return null;
        }
        IProxyService iProxyService = new NEProxyService(commServiceAdapter);
        logger.info("getProxyService: IProxyService: {},  commServiceAdapter: {}", iProxyService, commServiceAdapter);
        proxyCache.put(processInfo, iProxyService);
        return iProxyService;
    }
    
    /**
     * 删除缓存的进程代理服务及适配器，并移除、关闭对应的沟通服务。
     *
     * @param processInfo 进程信息
     */
    public static void removeProxyService(ProcessInfo processInfo)
    {
        // Same monitor as the synchronized getters, so a removal cannot interleave with a get that
        // is filling the caches.
        synchronized (MsgProxy.class)
        {
            proxyCache.remove(processInfo);
            // Drops the adapter before closing, so a later getCommServiceAdapter reconnects rather
            // than returning an adapter over the closed service.
            removeServiceAdapter(processInfo);
            CommService service = ConnectManager.removeService(processInfo);
            if (null != service)
            {
                // close() is reached through the CommHandle type; a null result from removeService
                // means there was nothing to close.
                CommHandle commHandle = (CommHandle) service;
				commHandle.close();
            }
        }
    }
    
    /**
     * 根据进程信息获取适配器<br>
     * 调用方无需释放
     *
     * @param processInfo 进程信息
     * @return ICommServiceAdapter，连接失败时为null
     * @see MsgProxy#getProxyService(ProcessInfo processInfo)
     */
    public static synchronized ICommServiceAdapter getCommServiceAdapter(ProcessInfo processInfo)
    {
        if (adapterCache.keySet().contains(processInfo))
        {
            return adapterCache.get(processInfo);
        }
        // Reached only on a cache miss; a null connection is logged and not cached, so callers can
        // retry.
        CommService service = ConnectManager.connect(processInfo);
        if (service == null) 
        {
        	logger.error("MsgProxy.getCommServiceAdapter, CommService is null.");
        	return null;
        }
        logger.info("getCommServiceAdapter: service: " + service.getClass().getName());
        ICommServiceAdapter commServiceAdapter = new CommServiceAdapterImpl(service);
        adapterCache.put(processInfo, commServiceAdapter);
        return commServiceAdapter;
    }
    
    /**
     * 删除适配器的缓存<br>
     *
     * @param processInfo 进程信息
     */
    public static void removeServiceAdapter(ProcessInfo processInfo)
    {
        synchronized (MsgProxy.class)
        {
            // Touches only adapterCache; removeProxyService is the path that clears both caches.
            adapterCache.remove(processInfo);
        }
    }
}
