package com.huawei.communicate.core;

import com.huawei.communicate.core.info.MDPInfo;
import com.huawei.communicate.core.info.ProcessInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Description: 实现连接管理服务,统一使用该类处理connect</p>
 * <br>调用此类connect到服务器并注册
 * <br>调用CommHandle.send方法分发发送数据
 * <br>调用CommHandle.setDataAccepter方法分发接收数据并自行处理接收数据分发方式(同步/异步)
 */
public final class CommManager implements CommManageService, MSGListener {
    /**
     * 日志对象.
     */
    private static Logger logger = LoggerFactory.getLogger(CommManager.class);

    /**
     * 监听列表.
     */
    private List arrays = new ArrayList();

    /**
     * 通讯服务.
     */
    private CommHandle comm = null;

    /**
     * 代理服务器地址.
     */
    private String proxyServer = null;

    /**
     * 代理服务器端口号.
     */
    private int proxyPort = -1;

    /**
     * MDP服务地址.
     */
    private String mdpServer = null;

    /**
     * MDP服务端口号.
     */
    private int mdpPort = -1;

    /**
     * 底层的通信桌面编号,初始为''\0''.
     */
    private char deskID = '\u0000';

    /**
     *  代理ip属性名.
     */
    private static final String PARAM_IP_NAME = "proxyip";

    /**
     *  代理端口属性名.
     */
    private static final String PARAM_PORT_NAME = "proxyport";

    /**
     * 重链配置文件间隔时间key字段.
     */
    static final String PARA_RECCONECT_PROPERTIES_INTERVAL = "interval";

    /**
     * 重连配置文件最大重连次数key字段.
     */
    static final String PARA_RECCONECT_PROPERTIES_MAXTIMES = "maxtimes";

    /**
     * 一秒使用.
     */
    private static final int ONE_SECOND = 1000;

    /**
     *  默认超时时间（秒）.
     */
    private static final int DEFAULT_TIMEOUT = 9;

    /**
     *  超时时间(毫秒).
     */
    private int iTimeout = DEFAULT_TIMEOUT * ONE_SECOND;

    /**
     * SSL连接类.
     */
    private SSLConnector sslConnector = null;

    /** 按进程信息缓存的实例. */
    private static Map<ProcessInfo, CommManager> instanceCache = new HashMap<ProcessInfo, CommManager>();

    private ProcessInfo info = null;

    /**
     * 获取该类实例
     *
     * @param procInfo 进程信息
     * @return CommManager
     */
    public synchronized static CommManager getInstance(ProcessInfo procInfo) {
        if (instanceCache.containsKey(procInfo)) {
            return instanceCache.get(procInfo);
        }

        CommManager instance = new CommManager(procInfo);
        synchronized (instanceCache) {
            instanceCache.put(procInfo, instance);
        }

        return instance;
    }

    /**
     * Manager类的构造函数.
     */
    private CommManager(ProcessInfo procInfo) {
        info = procInfo;
    }

    /**
     * 给管理服务使用.
     *
     * @return CommService 服务
     */
    public CommService getCommService() {
        CommService service = newCommService(info);
        return service;
    }

    /**
     * 新建底层Service,使用配置中该进程对应的MDP信息,连接不成功则返回null.
     *
     * @param procInfo ProcessInfo
     * @return CommHandle
     */
    private CommService newCommService(ProcessInfo procInfo) {
        return newCommService(procInfo, (MDPInfo) Configuration.getInstance().getMdpInfoMap().get(procInfo));
    }

    /**
     * 根据参数新建底层Service,连接代理服务器(如已配置)和MDP服务,连接不成功则返回null.
     *
     * @param procInfo ProcessInfo
     * @param mdpInfo MDPInfo
     * @return CommHandle
     */
    CommService newCommService(ProcessInfo procInfo, MDPInfo mdpInfo) {
        try {
            String param1 = System.getProperty(PARAM_IP_NAME);

            String param2 = System.getProperty(PARAM_PORT_NAME);
            if (param1 != null && param2 != null) {
                // 带代理服务器通信方式
                if (comm != null) {
                    // 如果参数相同则返回
                    if (mdpServer.equals(mdpInfo.getIp())
                        && mdpPort == getCurPort(mdpInfo)
                        && proxyServer.equals(param1)
                        && proxyPort == Integer.parseInt(param2)) {
                        return comm;
                    } else {
                        // 否则需要重新建立链接
                        comm.close();
                        comm = null;
                        deskID = '\u0000';
                    }
                }

                mdpServer = mdpInfo.getIp();
                mdpPort = getCurPort(mdpInfo);
                proxyServer = param1;
                proxyPort = Integer.parseInt(param2);

                comm = new CommHandle();
                comm.setTimeout(iTimeout);
                if (sslConnector != null) {
                    comm.setSSLConnector(sslConnector);
                }
                comm.connect(this.proxyServer, this.proxyPort, this.mdpServer, this.mdpPort,
                             this.deskID, procInfo, this);

                // 设置桌面ID参数
                this.deskID = comm.getDesktopID();

                logger.info(new StringBuffer().append("Proxy server proxyServer[").append(
                                                                                          this.proxyServer).append("],proxyPort[").append(
                                                                                                                                          this.proxyPort).append(
                                                                                                                                                                 "]").toString());
            } else {
                // 不使用代理服务器通信方式
                if (comm != null) {
                    // 如果参数相同则返回
                    if (mdpServer.equals(mdpInfo.getIp())
                        && mdpPort == getCurPort(mdpInfo)) {
                        return comm;
                    } else {
                        // 否则需要重新建立链接
                        comm.close();
                        comm = null;
                        deskID = '\u0000';
                    }
                }

                mdpServer = mdpInfo.getIp();
                mdpPort = getCurPort(mdpInfo);

                comm = new CommHandle();
                comm.setTimeout(iTimeout);
                if (sslConnector != null) {
                    comm.setSSLConnector(sslConnector);
                }
                comm.connect(this.mdpServer, this.mdpPort, this.deskID, procInfo, this);

                // 设置桌面ID参数
                this.deskID = comm.getDesktopID();
            }
        } catch (Exception e) {
            logger.error("getCommService()", e);
            comm = null;
        }
        return comm;
    }

    /**
     * 删除CommHandle.
     *
     * @param commHandle 通信连接句柄
     */
    public void deleteCommService(CommService commHandle) {
        // 保证不能移除内部公用变量
        if (commHandle != comm) {
            ((CommHandle)commHandle).close();
        }
    }

    /**
     * 添加CommListener.
     *
     * @param commListener CommListener
     */
    public void addCommListener(MSGListener commListener) {
        arrays.add(commListener);
    }

    /**
     * 删除CommListener.
     *
     * @param commListener CommListener
     */
    public void removeCommListener(MSGListener commListener) {
        arrays.remove(commListener);
    }

    /**
     * 中转消息后进入这里,命令码为1的消息转发给所有监听器.
     *
     * @param msg MSGPacket类对象,通信消息
     * @return 总是返回true
     * @see MSGPacketExt
     */
    public boolean receiveMessage(MSGPacketExt msg) {
        // 命令码为1的消息转发给所有监听器
        if (msg.mheader.cmdCode == 1) {
            for (int i = 0, size = arrays.size(); i < size; i++) {
                ((MSGListener)arrays.get(i)).receiveMessage(msg);
            }
        }
        return true;
    }

    /**
     * 用于超时机制超时后调用.
     *
     * @param msgCode 命令码
     * @param msgId 命令句柄
     */
    public void timeout(int msgCode, Character msgId) {

    }

    /**
     * 用于全部功能销毁,但不影响应用进程中其它功能.
     */
    public static void stopAll() {
        Object[] array = instanceCache.values().toArray();

        for (Object obj : array) {
            if (obj instanceof CommManager) {
                ((CommManager)obj).stop();
            }
        }
        instanceCache.clear();
    }

    /**
     * 清空监听列表并关闭连接.
     */
    public void clear() {
        arrays.clear();
        if (comm != null) {
            comm.close();
            comm = null;
            deskID = '\u0000';
            this.sslConnector = null;
        }
    }

    /**
     * 用于单次功能销毁.
     */
    public void stop() {
        clear();
    }

    /**
     * 设置ssl的连接类.
     *
     * @param sslConnector SSLConnector对象
     */
    public void setSSLConnector(SSLConnector sslConnector) {
        this.sslConnector = sslConnector;
    }

    /**
     * 获取ssl连接类.
     *
     * @return SSL连接类
     */
    SSLConnector getSSLCopnnector() {
        return this.sslConnector;
    }

    private int getCurPort(MDPInfo mdpInfo) {
        if (null == this.sslConnector) {
            return mdpInfo.getPort();
        }
        return mdpInfo.getSSLPort();
    }
}
