package com.huawei.communicate.impl.util.mrbtalc.api;

/**
 * 功能简述:应用端点位置信息
 *
 */
public class AppPoint {
    private String appName;

    private String processName;

    private String messageIP;

    private int messagePort;

    /**
     * 功能描述: 获取应用名
     *
     * @return 应用名
     */
    public String getAppName() {
        return appName;
    }

    /**
     * 功能描述: 获取进程名
     *
     * @return 进程名
     */
    public String getProcessName() {
        return processName;
    }

    /**
     * 功能描述: 获取应用实例的IP
     *
     * @return 应用实例的IP
     */
    public String getMessageIP() {
        return messageIP;
    }

    /**
     * 功能描述: 获取应用实例的端口号
     *
     * @return 应用实例的端口号
     */
    public int getMessagePort() {
        return messagePort;
    }

    /**
     * 功能描述: 设置调用方的应用名
     *
     * @param appName 应用名
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * 功能描述: 设置调用方的进程名
     *
     * @param processName 进程名
     */
    public void setProcessName(String processName) {
        this.processName = processName;
    }

    /**
     * 功能描述: 设置调用方的应用实例IP
     *
     * @param messageIP 应用实例IP
     */
    public void setMessageIP(String messageIP) {
        this.messageIP = messageIP;
    }

    /**
     * 功能描述: 设置调用方的应用实例端口号
     *
     * @param messagePort 应用实例Port
     */
    public void setMessagePort(int messagePort) {
        this.messagePort = messagePort;
    }
}
