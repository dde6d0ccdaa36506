package com.huawei.communicate.proxy;

import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.address.MCProxy;

import java.util.List;

/**
 * 对外公开的静态方法工具类.
 */
public final class ProxyUtil {
    private ProxyUtil() {
    }

    /**
     * 获取所有的网元ID清单.
     *
     * @param lstNeID 返回的NEID集合
     * @return 返回0：成功. 其他为失败
     */
    public static int queryNEIDList(List<Integer> lstNeID) {
        return MCProxy.getInstance().queryNEIDList(null, lstNeID);
    }

    /**
     * 根据指定的NEType获取NEID清单.
     *
     * @param lstNeType 指定的网元类型集合
     * @param lstNeID   返回的NEID集合
     * @return 返回0：成功. 其他为失败
     */
    public static int queryNEIDList(List<Integer> lstNeType,
                                    List<Integer> lstNeID) {
        return MCProxy.getInstance().queryNEIDList(lstNeType, lstNeID);
    }

    /**
     * 根据传入的网元ID，获取网元的所有者进程.
     *
     * @param neID        指定网元的ID
     * @param processInfo 进程信息结果
     * @return 返回0：成功. 其他为失败
     */
    public static int queryNeOwnerProcess(int neID,
                                          ProcessInfo processInfo) {
        return MCProxy.getInstance().queryNeOwnerProcess(neID, processInfo);
    }

    /**
     * 根据传入的网元ID，获取指定消息号对应的EMS后台处理进程 .
     *
     * @param cmdCode     消息号
     * @param neID        网元ID
     * @param processInfo 接收的网元信息
     * @return 0成功，其他为失败
     */
    public static int queryEMProcess(int cmdCode, int neID,
                                     ProcessInfo processInfo) {
        return MCProxy.getInstance().queryEMProcess(cmdCode, neID,
                processInfo);
    }

    /**
     * 根据传入的网元ID，获取指定网元上的指定进程 .
     *
     * @param neID        网元ID
     * @param procID      进程ID
     * @param processInfo 指定网元的进程信息
     * @return 0成功，其他为失败
     */
    public static int queryEMProcess(int neID, char procID,
                                     ProcessInfo processInfo) {
        return MCProxy.getInstance().queryEMProcess(neID, procID,
                processInfo);
    }

    /**
     * 获取指定消息号对应的所有EMS后台处理进程 .
     *
     * @param cmdCode 消息号
     * @param lstProc 所有已注册的EMS进程的枚举信息
     * @return 0成功，其他为失败
     */
    public static int queryAllEMProcess(int cmdCode,
                                        List<ProcessInfo> lstProc) {
        return MCProxy.getInstance().queryAllEMProcess(cmdCode, lstProc);
    }

    /**
     * 根据进程ID获取所有对应的进程 .
     *
     * @param procID  进程ID
     * @param lstProc 所有已注册的EMS进程的枚举信息
     * @return 0成功，其他为失败
     */
    public static int queryAllEMProcess(char procID, List<ProcessInfo> lstProc) {
        return MCProxy.getInstance().queryProcesses(procID, lstProc);
    }

    /**
     * 根据消息号获取不需要路由到NE态进程的接收进程信息.
     *
     * @param cmdCode     消息号
     * @param processInfo 处理进程信息
     * @return 0成功，其他为失败
     */
    public static int queryNoEMProcess(int cmdCode,
                                       ProcessInfo processInfo) {
        return MCProxy.getInstance().queryNoEMProcess(cmdCode, processInfo);
    }

    /**
     * 查询指定网元的所有进程的ProcessInfo信息 .
     *
     * @param neID 网元ID
     * @param lst  所有进程的信息
     * @return 0成功，其他为失败
     */
    public static int queryProcessLst(int neID, List<ProcessInfo> lst) {
        return MCProxy.getInstance().queryProcessLst(neID, lst);
    }

    /**
     * queryProcess.
     *
     * @param devType     设备类型
     * @param ip          进程的物理IP
     * @param processInfo 进程信息
     * @return 0成功，其他为失败
     */
    public static int queryProcess(int devType, String ip,
                                   ProcessInfo processInfo) {

        return MCProxy.getInstance().queryProcess(devType, ip, processInfo);
    }
}
