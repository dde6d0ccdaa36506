/*
 * Loads connection settings from a properties file, a URL or a Properties object and records, for
 * each process, the MDP address and ports to use. Each configure overload leads to configureMDP,
 * going through getURL and load where needed. configureMDP builds an MDPInfo and a ProcessInfo
 * from the properties and stores them as one map entry. The map and the default ProcessInfo are
 * static, so every instance shares them, not just the one from getInstance. Passing true as the
 * first isDefault value makes that call's process the default.
 */
package com.huawei.communicate.core;

import com.huawei.communicate.core.info.MDPInfo;
import com.huawei.communicate.core.info.ProcessInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {
    private static Logger logger = LoggerFactory.getLogger(Configuration.class);

    public static final String MDP_IP = "MDPIP";

    public static final String MDP_PORT = "MDPPort";

    public static final String MDP_SSL_PORT = "MDPSSLPort";

    public static final String PROC_ID = "ProcID";

    public static final String PROC_HANDLE = "ProcHandle";

    public static final String PROC_NAME = "ProcName";

    public static final String SSL_MODE_FLAG = "SSLMode";

    public static final String SSL_CERT_FILE_PATH = "SSLCertFilePath";

    public static final String SSL_OPTION_FILE_NAME = "SSLOptionFileName";

    public static final int NORMAL_MODE = 0x00;

    public static final int SSL_MODE = 0x01;

    /**
     * Keyed by ProcessInfo, so configuring an equal ProcessInfo again replaces its MDPInfo. Puts
     * lock this map.
     */
    private static Map<ProcessInfo, MDPInfo> mdpInfoMap = new HashMap<ProcessInfo, MDPInfo>();

    /**
     * 默认ProcessInfo
     */
    private static ProcessInfo defaultInfo = null;

    /**
     * 配置类的单例
     */
    private static Configuration instance = null;

    /**
     * getInstance
     *
     * @return Configuration
     */
    public static synchronized Configuration getInstance() {
        // Because the method is synchronized, concurrent first calls create only one instance.
        if (null == instance) {
            instance = new Configuration();
        }

        return instance;
    }

    /**
     * configure
     *
     * @param configFilename 配置文件名称，含默认路径
     * @param isDefault 配置项是否为默认
     */
    public void configure(String configFilename, boolean... isDefault) {
        configure(getURL(configFilename), isDefault);
    }

    /**
     * configure
     *
     * @param configURL 配置文件URL
     * @param isDefault 配置项是否为默认
     */
    public void configure(URL configURL, boolean... isDefault) {
        Properties properties = load(configURL);
        configure(properties, isDefault);
    }

    /**
     * getURL
     *
     * @param configFilename 配置文件名称
     * @return URL
     */
    private URL getURL(String configFilename) {
        // A relative name is resolved against the working directory. The file need not exist at
        // this point; a missing file fails later, in load.
        File file = new File(configFilename);
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException ex) {
            logger.error("config failed, configFilename = " + configFilename, ex);
            // A malformed path reaches callers as an IllegalArgumentException that wraps the
            // cause.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * load by File
     *
     * @param configURL 配置文件URL
     * @return Properties
     */
    private Properties load(URL configURL) {
        if (null == configURL) {
            throw new IllegalArgumentException();
        }
        InputStream in = null;
        Properties properties = new Properties();
        try {
            in = configURL.openStream();
            properties.load(in);
        } catch (IOException ex) {
            logger.error("config failed, configURL = " + configURL, ex);
            throw new IllegalArgumentException(ex);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException ex1) {
                    logger.error("close stream failed", ex1);
                }
            }
        }

        return properties;
    }

    /**
     * configure
     *
     * @param properties 配置项
     * @param isDefault 配置项是否为默认
     */
    public void configure(Properties properties, boolean... isDefault) {
        // The whole property set, with every key and value, is written to the info log.
        logger.info("The properties is :" + properties);
        configureMDP(properties, isDefault);
    }

    /**
     * configure ,获得MDP配置项
     *
     * @param mdpProp 配置项
     * @param isDefault 配置项是否为默认
     */
    private void configureMDP(Properties mdpProp, boolean... isDefault) {
        // MDP
        MDPInfo mdpInfo = getMDPInfo(mdpProp);

        // Process
        ProcessInfo info = getProcessInfo(mdpProp);

        synchronized (mdpInfoMap) {
            mdpInfoMap.put(info, mdpInfo);
        }

        // Only the first isDefault value counts. If none is given, or it is false, the current
        // default stays.
        if (isDefault.length > 0 && isDefault[0]) {
            defaultInfo = info;
        }
    }

    /**
     * getMDPInfo
     *
     * @param mdpProp mdp配置文件属性
     * @return MDPInfo
     */
    private MDPInfo getMDPInfo(Properties mdpProp) {
        String mdpIP = mdpProp.getProperty(MDP_IP);
        // MDPPort is required: if it is absent, trim throws NullPointerException, and a
        // non-numeric value throws NumberFormatException. MDPIP is passed on even when null, and
        // MDPSSLPort is optional with a default of 0.
        int mdpPort = Integer.parseInt(mdpProp.getProperty(MDP_PORT).trim());
        String mdpSSLPortStr = mdpProp.getProperty(MDP_SSL_PORT);
        int mdpSSLPort = 0;
        if (null != mdpSSLPortStr) {
            mdpSSLPort = Integer.parseInt(mdpSSLPortStr.trim());
        }

        MDPInfo mdpInfo = new MDPInfo(mdpIP, mdpPort, mdpSSLPort);
        return mdpInfo;
    }

    /**
     * getProcessInfo
     *
     * @param mdpProp mdp配置文件属性
     * @return ProcessInfo
     */
    private ProcessInfo getProcessInfo(Properties mdpProp) {
        String procName = mdpProp.getProperty(PROC_NAME);
        // ProcID is required in the same way. The int is cast to char, which keeps its low 16
        // bits, so 65537 becomes 1. ProcHandle is optional and defaults to 0.
        Character procID = (char) Integer.parseInt(mdpProp.getProperty(PROC_ID).trim());
        Character procHandle = 0;

        if (null != mdpProp.getProperty(PROC_HANDLE)) {
            procHandle = (char) Integer.parseInt(mdpProp.getProperty(PROC_HANDLE).trim());
        }

        return new ProcessInfo(procID, procHandle, procName);
    }

    /**
     * getmdpInfoMap
     *
     * @return the mdpInfoMap
     */
    public Map<ProcessInfo, MDPInfo> getMdpInfoMap() {
        // Returns the shared map itself, not a copy, so a caller's changes affect later lookups.
        return mdpInfoMap;
    }

    /**
     * getDefaultProcessInfo
     *
     * @return ProcessInfo
     */
    public ProcessInfo getDefaultProcessInfo() {
        // With no default set, this returns the first key in HashMap iteration order, which need
        // not be the first process configured. With an empty map the result is null.
        if (null == defaultInfo) {
            Set<ProcessInfo> infoSet = mdpInfoMap.keySet();
            for (ProcessInfo info : infoSet) {
                return info;
            }
        }

        return defaultInfo;
    }
}
