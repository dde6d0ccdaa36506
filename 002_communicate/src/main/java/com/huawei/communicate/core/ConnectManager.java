/*
 * Hands out one CommService per ProcessInfo from a static map, creating it through CommManager on
 * the first connect and returning the cached one afterwards. removeService drops an entry so the
 * next connect creates it again. getCommService only looks the key up and never creates anything.
 * Writes and removals lock the map, while lookups do not.
 */
package com.huawei.communicate.core;

import com.huawei.communicate.core.info.ProcessInfo;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对外连接对象管理器
 * 
 */
public final class ConnectManager {
    
    private static Logger logger = LoggerFactory.getLogger(ConnectManager.class);
    private static Map<ProcessInfo, CommService> connectMap =
        new HashMap<ProcessInfo, CommService>();
    
    private ConnectManager() { }
    
    public static CommService connect(ProcessInfo procInfo) {
        if(connectMap.containsKey(procInfo)) {
            return connectMap.get(procInfo);
        }
        
        // A null service is logged and returned without being cached, so a later connect for the
        // same key asks CommManager again.
        CommService service = CommManager.getInstance(procInfo).getCommService();
        if (service == null) {
            logger.error("ConnectManager.connect, service is null.");
            return null;
        }
        
        synchronized (connectMap) {
            connectMap.put(procInfo, service);
        }
        
        return service;
    }
    
    public static CommService removeService(ProcessInfo procInfo) {
        synchronized (connectMap) {
            return connectMap.remove(procInfo);
        }
    }
    
    public static ProcessInfo getDefaultProcessInfo() {
        return Configuration.getInstance().getDefaultProcessInfo();
    }
    
    // 获取连接
    public static CommService getCommService(ProcessInfo info) {
        return connectMap.get(info);
    }
}
