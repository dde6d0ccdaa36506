package com.huawei.communicate.proxy;

import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.address.MCProxy;

import java.util.List;

/**
 * 代理框架常用函数<br>
 * 包含网元信息查询、进程信息查询相关函数<br>
 *
 *
 */
public final class ProxyUtil
{
    private ProxyUtil()
    {
        
    }

    /**
     * 查询当前网管所管理的所有网元ID
     *
     * @param pNeIDList 返回的网元ID链表
     * @return 接口调用结果
     */
    static public int queryNEIDList(List<Integer> pNeIDList)
    {
        return MCProxy.getInstance().queryNEIDList(null, pNeIDList);
    }
    
    /**
     * 查询指定网元类型的网元ID列表<br>
     *
     * @param neTypeList 网元类型列表
     * @param pNeIDList 返回的网元ID链表
     * @return 接口调用结果
     */
    static public int queryNEIDList(List<Integer> neTypeList,
            List<Integer> pNeIDList)
    {
        return MCProxy.getInstance().queryNEIDList(neTypeList, pNeIDList);
    }
    
    /**
     * <pre>
     * 根据网元ID查询Owner进程
     * </pre>
     *
     * @param neID 网元ID
     * @param processInfo Owner进程信息
     * @return 接口调用结果
     */
    static public int queryNeOwnerProcess(int neID, ProcessInfo processInfo)
    {
        return MCProxy.getInstance().queryNeOwnerProcess(neID,processInfo);
    }
    
    /**
     * 根据命令码、网元ID查询进程
     *
     * @param cmdCode 命令码
     * @param neID 网元ID
     * @param processInfo 进程信息
     * @return 接口调用结果
     */
    static public int queryEMProcess(int cmdCode, int neID,
            ProcessInfo processInfo)
    {
        return MCProxy.getInstance().queryEMProcess(cmdCode, neID,
                processInfo);
    }

    
    /**
     * 根据网元ID查询进程
     *
     * @param neID 网元ID
     * @param serverType 进程ID
     * @param procInfo 进程信息
     * @return 接口调用结果
     */
    static public int queryEMProcess(int neID, char serverType,
            ProcessInfo procInfo)
    {
        return MCProxy.getInstance().queryEMProcess(neID, serverType,
                procInfo);
    }
    
    /**
     * 根据命令码查询所有进程
     *
     * @param cmdCode 命令码
     * @param kProcessInfo 返回进程信息列表
     * @return 接口调用结果
     */
    static public int queryAllEMProcess(int cmdCode,
            List<ProcessInfo> kProcessInfo)
    {
        return MCProxy.getInstance().queryAllEMProcess(cmdCode, kProcessInfo);
    }

    /**
     * 根据命令码查询进程列表
     *
     * @param cmdCode 命令码
     * @param kProcessInfo 返回进程信息列表
     * @return 接口调用结果
     */
    static public int queryEMProcess(int cmdCode, List<ProcessInfo> kProcessInfo)
    {
        return MCProxy.getInstance().queryEMProcess(cmdCode, kProcessInfo);
    }
    
    /**
     * <pre>
     * queryAllEMProcess的另外一个版本
     * </pre>
     *
     * @param processID 进程ID
     * @param processInfo 进程信息列表
     * @return 接口调用结果
     */
    static public int queryAllEMProcess(char processID,
            List<ProcessInfo> processInfo)
    {
        return MCProxy.getInstance().queryProcesses(processID, processInfo);
    }

    /**
     * <pre>
     * 查询不带EM副本的进程
     * </pre>
     *
     * @param cmdCode 命令码
     * @param procInfo 进程信息
     * @return 接口调用结果
     */
    static public int queryNoEMProcess(int cmdCode,
            ProcessInfo procInfo)
    {
        return MCProxy.getInstance().queryNoEMProcess(cmdCode,
            procInfo);
    }
    
    /**
     * 显式查询进程信息列表
     *
     * @param neID 网元ID
     * @param processInfo 进程信息
     * @return 接口调用结果
     */
    static public int queryProcessLst(
            int neID, List<ProcessInfo> processInfo)
    {
        return MCProxy.getInstance().queryProcessLst(neID, processInfo);
    }

    /**
     * 根据设备类型、IP查询进程
     *
     * @param devicetype 设备类型
     * @param ip IP地址
     * @param processInfo 进程信息
     * @return  接口调用结果
     */
    static public int queryProcess(int devicetype, String ip,
            ProcessInfo processInfo)
    {
        return MCProxy.queryProcess(devicetype, ip, processInfo);
    }
}
