/*
 * Caches one manager per ProcessInfo, each owning at most one live CommHandle that it hands out as
 * the CommService. newCommService finds the endpoint in Configuration's map. It reuses the current
 * handle when that endpoint is unchanged, and, on the proxy path, when the proxyip and proxyport
 * system properties are also unchanged. Otherwise it closes the old handle and connects a new one.
 * The manager passes itself to connect as the handle's listener and forwards messages with cmdCode
 * 1 to the listeners registered through addCommListener. clear and stop close the handle and drop
 * those listeners, while the manager stays cached.
 */
package com.huawei.communicate.core;

import com.huawei.communicate.core.info.MDPInfo;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.impl.core.CommHandleIR;
import com.huawei.communicate.impl.core.SSLConnector;
import com.huawei.communicate.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A communication manager class. It can create a new service object or remove
 * an existed service object. It is also a factory to create the service object.
 */
public final class CommManager implements CommManageService, MSGListener
{
    /**
     * slf4j日志
     */
    private static Logger logger = LoggerFactory.getLogger(CommManager.class);

    /**
     * 消息监听对象 {@link MSGListener}.
     */
    private List<MSGListener> arrays = new ArrayList<MSGListener>();

    /**
     * 通信句柄 {@link CommHandle}.
     */
    private CommHandle comm = null;

    /**
     * MDP代理IP地址.
     */
    private String proxyServer = null;

    /**
     * MDP代理端口.
     */
    private int proxyPort = -1;

    /**
     * MDP IP地址.
     */
    private String mdpServer = null;

    /**
     * MDP端口
     * 
     * @see #getCurPort(MDPInfo) #getCurPort(MDPInfo)
     */
    private int mdpPort = -1;

    /**
     * Desktop ID obtained from the current connection.
     */
    private char deskID = 0;

    /**
     * 代理IP属性名
     */
    private static final String PARAM_IP_NAME = "proxyip";

    /**
     * 代理端口属性名
     */
    private static final String PARAM_PORT_NAME = "proxyport";

    /**
     * 请求间隔属性名称 重连参数：请求间隔
     */
    public static final String PARA_RECCONECT_PROPERTIES_INTERVAL = "interval";

    /**
     * 最大重连参数属性名 重连参数：最大重连次数
     */
    public static final String PARA_RECCONECT_PROPERTIES_MAXTIMES = "maxtimes";

    private static final int ONE_SECOND = 1000;
    /**
     * 默认超时时间
     */
    private static final int DEFAULT_TIMEOUT = 9;
    /**
     * 9 × 1000 = 9000, passed to setTimeout on each new handle.
     */
    private int iTimeout = DEFAULT_TIMEOUT * ONE_SECOND;

    /**
     * 通信连接
     */
    private SSLConnector sslConnector = null;

    /**
     * Cached instances per process.
     */
    private static Map<ProcessInfo, CommManager> instanceCache = new HashMap<ProcessInfo, CommManager>();

    /**
     * 初始化进程信息
     */
    private ProcessInfo info = null;

    /**
     * {@link CommManager}
     * 
     * @param info {@link ProcessInfo}
     * @return CommManager
     */
    public static synchronized CommManager getInstance(ProcessInfo info)
    {
        // Lookup relies on ProcessInfo equality. The whole method is already synchronized on the
        // class, so the inner block on instanceCache only adds that map's own monitor.
        if (instanceCache.containsKey(info))
        {
            return (CommManager)instanceCache.get(info);
        }

        CommManager manager = new CommManager(info);
        synchronized (instanceCache)
        {
            instanceCache.put(info, manager);
        }

        return manager;
    }

    private CommManager(ProcessInfo info)
    {
        this.info = info;

        // An SSL connector is created only for processes that use MDP; for the others sslConnector
        // stays null and null is what setSSLConnector receives.
        if (CommonUtil.isUseMDP(info.getProcID().charValue()))
        {
            sslConnector = new SSLConnector();
            sslConnector.setSocketFactory(CommonUtil.getInternalSslPath(), getOptionFilePath());
        }
    }

    /**
     * {@link CommService}
     * 
     * @return {@link CommService}
     */
    public CommService getCommService()
    {
        // 返回通信Service
        CommService obj = newCommService(info);

        // Each call re-reads the configuration and may close and replace the current handle.
        return obj;
    }

    /**
     * {@link CommService}.
     * 
     * @param info {@link ProcessInfo}.
     * @return {@link CommService}.
     */
    private CommService newCommService(ProcessInfo info)
    {
        // The endpoint comes from Configuration's map keyed by the same ProcessInfo; a missing
        // entry leads to the null branch below.
        MDPInfo mdpInfo = (MDPInfo)Configuration.getInstance().getMdpInfoMap().get(
            info);

        return newCommService(info, mdpInfo);
    }

    /**
     * 创建CommHandle
     * 
     * @param info {@link ProcessInfo}.
     * @param mdpInfo {@link MDPInfo}.
     * @return {@link CommService}.
     */
    public CommService newCommService(ProcessInfo info, MDPInfo mdpInfo)
    {
        // new the comm object
        try
        {
            // With no endpoint configured, any current handle is closed, deskID is reset, and null
            // is returned.
            if (mdpInfo == null)
            {
                if (comm != null)
                {
                    comm.close();
                    comm = null;
                    deskID = 0;
                }
                logger.error("newCommService, mdpInfo is null");
                return null;
            }

            // The proxy is taken from JVM system properties, and the proxy path is used only when
            // both are set.
            String ip = System.getProperty(PARAM_IP_NAME);
            String port = System.getProperty(PARAM_PORT_NAME);

            if (CommonUtil.isUseMDP(info.getProcID().charValue()) && ip != null && port != null)
            {
                // current comm is not null
                if (comm != null)
                {
                    // The handle is reused only when all four endpoint values match. A change of
                    // proxyport from 8080 to 8443 alone closes the old handle and connects a new
                    // one.
                    if (mdpServer.equals(mdpInfo.getIp())
                        && mdpPort == getCurPort(mdpInfo)
                        && proxyServer.equals(ip)
                        && proxyPort == Integer.parseInt(port))
                    {
                        // use existed comm
                        return comm;
                    }

                    // close old comm
                    comm.close();
                    comm = null;
                    deskID = 0;
                }

                mdpServer = mdpInfo.getIp();
                mdpPort = getCurPort(mdpInfo);
                proxyServer = ip;
                // A non-numeric proxyport makes parseInt throw; the catch below then leaves comm
                // null and null is returned.
                proxyPort = Integer.parseInt(port);
                comm = new CommHandle();
                comm.setTimeout(iTimeout);
                comm.setSSLConnector(sslConnector);
                // deskID is 0 after a reset, otherwise the value from the previous handle, and it
                // is refreshed from the new handle right after connecting.
                comm.connect(proxyServer, proxyPort, mdpServer, mdpPort, deskID, info, this);
                deskID = comm.getDesktopID();

                logger.info(new StringBuffer().append("Proxy server proxyServer[")
                    .append(proxyServer).append("],proxyPort[").append(proxyPort).append("]")
                    .toString());
            }
            else
            {
                // current comm is not null
                if (comm != null)
                {
                    if (mdpServer.equals(mdpInfo.getIp())
                        && mdpPort == getCurPort(mdpInfo))
                    {
                        // use existed comm
                        return comm;
                    }

                    // close old comm
                    comm.close();
                    comm = null;
                    deskID = 0;
                }

                mdpServer = mdpInfo.getIp();
                mdpPort = getCurPort(mdpInfo);

                // Processes that do not use MDP get a CommHandleIR instead of a plain CommHandle.
                if (CommonUtil.isUseMDP(info.getProcID().charValue()))
                {
                    comm = new CommHandle();
                }
                else
                {
                    comm = new CommHandleIR();
                }

                comm.setTimeout(iTimeout);
                comm.setSSLConnector(sslConnector);
                comm.connect(mdpServer, mdpPort, deskID, info, this);
                deskID = comm.getDesktopID();
            }
        }
        catch (Exception e)
        {
            logger.error("getCommService()", e);

            // Any failure leaves no current handle, so the next call connects again from scratch.
            comm = null;
        }

        return comm;
    }

    /**
     * 删除CommService对象
     * 
     * @param service {@link CommService}
     */
    public void deleteCommService(CommService service)
    {
        // Only handles other than the current one are closed here; the current handle stays open
        // until clear or a replacement.
        if (service != comm)
        {
            CommHandle temp = (CommHandle)service;
            temp.close();
        }
    }

    /**
     * 监听CommManager中收到的消息
     * 
     * @param m {@link MSGListener}
     */
    public void addCommListener(MSGListener m)
    {
        arrays.add(m);
    }

    /**
     * 取消监听CommManager中收到的消息
     * 
     * @param m {@link MSGListener}
     */
    public void removeCommListener(MSGListener m)
    {
        arrays.remove(m);
    }

    /**
     * 收到消息后的回调函数
     * 
     * @param msg {@link MSGPacketExt}
     */
    public boolean receiveMessage(MSGPacketExt msg)
    {
        // Only messages with cmdCode 1 are forwarded. The method returns true whatever the code.
        if (msg.mheader.cmdCode == 1)
        {
            int size = arrays.size();
            for (int i = 0; i < size; i++)
            {
                MSGListener m = (MSGListener)arrays.get(i);
                m.receiveMessage(msg);
            }
        }

        return true;
    }

    public void timeout(int cmd, Character cmdhandle)
    {
        // nothing need to do when timeout
    }

    /**
     * 清理当前对象
     */
    public void clear()
    {
        // Listeners are dropped and the handle closed, but the manager stays in instanceCache, so
        // getInstance keeps returning it and the next getCommService reconnects.
        arrays.clear();

        if (comm != null)
        {
            comm.close();
            comm = null;
            deskID = 0;
        }
    }

    /**
     * 停止应用时调用的销毁函数
     */
    public void stop()
    {
        clear();
    }

    private int getCurPort(MDPInfo mdpInfo)
    {
        return mdpInfo.getPort();
    }

    private String getOptionFilePath()
    {
        return "option.xml";
    }
}
