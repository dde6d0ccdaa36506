/*
 * Caches one CommService per ProcessInfo, so repeated connect calls reuse the service CommManager
 * created for that process. removeService drops an entry, so the next connect asks CommManager
 * again, while getCommService only reads the cache and never connects.
 */
package com.huawei.communicate.core;

import com.huawei.communicate.core.info.ProcessInfo;

import java.util.HashMap;
import java.util.Map;

public final class ConnectManager {
    private static Map<ProcessInfo, CommService> connectMap = new HashMap<ProcessInfo, CommService>();

    private ConnectManager() {
    }

    /**
     * Connect.
     *
     * @param procInfo procInfo
     * @return the communication connect service
     */
    public static CommService connect(ProcessInfo procInfo) {
        // 判断是否已存在
        if (connectMap.containsKey(procInfo)) {
           return connectMap.get(procInfo);
        }

        // 连接MDP
        CommService service = CommManager.getInstance(procInfo).getCommService();
        // A null service is returned without being cached, so a later connect tries again.
        if (null == service) {
            return null;
        }

        synchronized (connectMap) {
            connectMap.put(procInfo, service);
        }

        return service;
    }

    /**
     * Remove service.
     *
     * @param procInfo procInfo
     * @return CommService
     */
    public static CommService removeService(ProcessInfo procInfo) {
        synchronized (connectMap) {
            // Returns the removed service, or null if none was cached.
            return connectMap.remove(procInfo);
        }
    }

    /**
     * getDefaultProcessInfo
     *
     * @return ProcessInfo
     */
    public static ProcessInfo getDefaultProcessInfo() {
        return Configuration.getInstance().getDefaultProcessInfo();
    }

    /**
     * getCommService
     *
     * @param info ProcessInfo
     * @return CommService
     */
    public static CommService getCommService(ProcessInfo info) {
        return connectMap.get(info);
    }

}
