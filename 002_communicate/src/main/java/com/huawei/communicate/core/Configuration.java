/*
 * Reads a properties file, URL or Properties object that describes a process and the endpoint it
 * talks to, and records the pair in a process-wide map from ProcessInfo to MDPInfo. Every public
 * configure overload ends in configure(Properties): a file name becomes a URL, and the URL is
 * loaded into Properties. configureMDP then builds the endpoint, either from the MDP keys or from
 * the IR address that WrapUtil supplies, and stores it under the process identity. In the IR case
 * the process may also register its REST group before TalcConfigure is initialized.
 */
package com.huawei.communicate.core;

import com.huawei.communicate.core.info.MDPInfo;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.util.CommonUtil;
import com.huawei.communicate.util.mrbtalc.config.TalcConfigure;
import com.huawei.wrap.WrapUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于基于属性配置文件对系统进行配置
 * 
 */
public class Configuration {
    private static Logger logger = LoggerFactory.getLogger(Configuration.class);
    
    /**
     * MDP配置属性文件的MDP的IP字段的Key
     */
    public static final String MDP_IP = "MDPIP";
    
    /**
     * MDP配置属性文件的MDP的Port字段的Key
     */
    public static final String MDP_PORT = "MDPPort";
    
    /**
     * MDP配置属性文件的MDP的SSLPort字段的Key
     */
    public static final String MDP_SSL_PORT = "MDPSSLPort";
    
    /**
     * MDP配置属性文件的ProcID字段的Key
     */
    public static final String PROC_ID = "ProcID";
    
    /**
     * MDP配置属性文件的ProcHandle字段的Key
     */
    public static final String PROC_HANDLE = "ProcHandle";
    
    /**
     * MDP配置属性文件的ProcName字段的Key
     */
    public static final String PROC_NAME = "ProcName";

    /**
     * MDP配置文件是否需要使用SSL连接MDP
     */
    public static final String SSL_MODE_FLAG = "SSLMode";
    
    /**
     * MDP配置文件是否支持外部服务器以环回地址来连接FDN
     */
    public static final String LISTEN_LOOPBACK_IP = "ListenLoopbackIP";
    
    /**
     * MDP配置文件配置SSL地址
     */
    public static final String SSL_CERT_FILE_PATH = "SSLCertFilePath";
    public static final String SSL_OPTION_FILE_NAME = "SSLOptionFileName";
    
    public static final int NORMAL_MODE = 0;
    public static final int BOTH_MODE = 1;
    public static final int SSL_MODE = 2;
    
    /**
     * SSL证书路径
     */
    public static final String certPath =
            WrapUtil.getSSLRoot() + (WrapUtil.isCloudSOPEnv() ? "/internal" : "/server");
            
    /**
     * Static, so every instance shares it; an entry whose ProcessInfo equals an existing key
     * replaces that key's endpoint, and writes lock on the map itself.
     */
    private static Map<ProcessInfo, MDPInfo> mdpInfoMap = 
        new HashMap<ProcessInfo, MDPInfo>();
    /**
     * Set only when a configure call passes true as its first flag; otherwise
     * getDefaultProcessInfo falls back to whatever key the map yields first.
     */
    private static ProcessInfo defaultInfo = null;
    
    private static Configuration instance = null;
    
    /**
     * Starts true; since getInstance hands every caller one shared instance, setting it affects
     * all of them.
     */
    private boolean mrbIRService = true;
    
    /**
     * Lazily creates a single instance under the class lock.
     */
    public static synchronized Configuration getInstance(){
        if(null == instance) {
            instance = new Configuration();
        }
        return instance;
    }
    
    /**
     * Only the first isDefault flag is read; omitting it leaves the current default unchanged.
     */
    public void configure(String configFilename,boolean... isDefault){
        configure(getURL(configFilename), isDefault);
    }
    
    public void configure(URL configURL,boolean... isDefault){
        Properties properties = load(configURL);
        configure(properties,isDefault);
    }
    
    /**
     * File.toURI resolves a relative name against the working directory; a malformed URL is logged
     * and rethrown as IllegalArgumentException.
     */
    private URL getURL(String configFilename){
        File file=new File(configFilename);
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException ex) {
            logger.error("config failed, configFilename = " + configFilename, ex);
            throw new IllegalArgumentException(ex);
        }
    }
    
    /**
     * A null URL or any read error ends in IllegalArgumentException; the finally block closes the
     * stream even when loading fails, and a failure to close is only logged.
     */
    private Properties load(URL configURL){
        if (null == configURL)
        {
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
                } catch (IOException ex) {
                    logger.error("close stream failed", ex);
                }
            }
        }
        
        return properties;
    }
    
    public void configure(Properties properties,boolean... isDefault) {
        String procIdStr = properties.getProperty(PROC_ID);
        // A missing ProcID counts as 0, but an empty or non-numeric value throws
        // NumberFormatException; " 12 " trims to 12.
        int procid = (null == procIdStr) ? 0 : Integer.parseInt(procIdStr.trim());
        String procHandleStr = properties.getProperty(PROC_HANDLE);
        // Unlike ProcID, a blank ProcHandle is also treated as 0.
        int procHandle = (null == procHandleStr || procHandleStr.trim().length() == 0)
                ? 0 : Integer.parseInt(procHandleStr.trim());
        
        // The char cast keeps only the low 16 bits, so 65537 would be checked as 1.
        if (CommonUtil.isUseMDP((char) procid)) {
            logger.info("config MDP and process properties: {},{}", procid, procHandle);
        } else {
            logger.info("config IR and process properties: {},{}", procid, procHandle);
        }
        
        // 从配置文件获取
        configureMDP(properties, isDefault);
        // 如果不是MDP连接IR，则调用注册接口
        if (!CommonUtil.isUseMDP((char) procid)) {
            //IR容器初始化时传递下来的ENV,用户自定义MRB微服务时不需要处理
            String groupName = System.getenv("PROCESS_INSTANCE_ID");
            logger.info("registerMRBRestGroup procid:{} procHandle:{} groupName:{}", procid, procHandle, groupName);
            try {
                // Registration is tried only for a positive id with a non-empty
                // PROCESS_INSTANCE_ID; a non-zero result is only logged, and any exception is
                // caught so that TalcConfigure is still initialized.
                if (procid > 0 && null != groupName && !groupName.isEmpty()) {
                    if (0 == CommonUtil.registerMRBRestGroup(procid, procHandle, groupName)) {
                        logger.warn("registerMRBRestGroup OK: {},{},{}", procid, procHandle, groupName);
                    } else {
                        logger.error("registerMRBRestGroup not OK, retry later: {},{},{}", procid, procHandle, groupName);
                    }
                }
            } catch (Exception e) {
                logger.error("invalid value from ConfigInfo");
            }
        }
        
        // 初始化TalcConfigure
        TalcConfigure.getInstance();
        
        if(CommonUtil.isMRBTalcEnableTracker())
        {
            logger.warn("talcmon: enable MRB Talc Tracker");
        }
    }
    
    private void configureMDP(Properties mdpProp,boolean... isDefault) {
        MDPInfo mdpInfo;
        // The IR branch ignores the file's MDP keys and takes its address and port from WrapUtil.
        if(CommonUtil.isUseMDP())
        {
            mdpInfo = getMDPInfo(mdpProp);
            logger.info("configure | MDPInfo = " + mdpInfo.getIp());
        }else{
            mdpInfo = getIRInfo();
            logger.info("configure | IRInfo = " + mdpInfo.getIp());
        }
        ProcessInfo info = getProcessInfo(mdpProp);
        synchronized (mdpInfoMap) {
            mdpInfoMap.put(info, mdpInfo);
        }
        
        logger.info("configure | ProcessInfo : " + info);
        
        // An empty array, or null when a caller passes null explicitly, both mean "not default".
        if (isDefault != null && isDefault.length > 0 && isDefault[0]) {
            defaultInfo = info;
        }
    }
    
    private MDPInfo getMDPInfo(Properties mdpProp) {
        String mdpIP = mdpProp.getProperty(MDP_IP);
        
        // MDPPort is required: a missing key throws NullPointerException at trim, and a
        // non-numeric value throws NumberFormatException; MDPSSLPort is optional and defaults to
        // 0.
        int mdpPort = Integer.parseInt(mdpProp.getProperty(MDP_PORT).trim());

        String mdpSSLPortStr = mdpProp.getProperty(MDP_SSL_PORT);
        int mdpSSLPort = 0;
        if(null != mdpSSLPortStr) {
            mdpSSLPort = Integer.parseInt(mdpSSLPortStr.trim());
        }

        
        MDPInfo mdpInfo = new MDPInfo(mdpIP, mdpPort, mdpSSLPort);
        
        return mdpInfo;
    }
    
    private MDPInfo getIRInfo() {
        MDPInfo mdpInfo = new MDPInfo(WrapUtil.getIRAddress(), WrapUtil.getIRPort());
        
        return mdpInfo;
    }
    
    private ProcessInfo getProcessInfo(Properties mdpProp) {
        String procName = mdpProp.getProperty(PROC_NAME);
        // Parses the same keys as configure(Properties), with the same defaults, and narrows both
        // to char; ProcName may be null.
        Character procID = (char) 0;
        if(null != mdpProp.getProperty(PROC_ID)){
        	procID = (char) (Integer.parseInt(mdpProp.getProperty(PROC_ID).trim()));
        }
        
        Character procHandle = (char) 0;
        if(null != mdpProp.getProperty(PROC_HANDLE) && 
        		mdpProp.getProperty(PROC_HANDLE).trim().length() > 0){
        	procHandle = (char) (
        			Integer.parseInt(mdpProp.getProperty(PROC_HANDLE).trim()));
        }
        
        return new ProcessInfo(procID,procHandle,procName);
    }
    
    /**
     * Returns the live static map rather than a copy, so later configure calls change what callers
     * hold; configureMDP writes under the map's own lock, not this method's.
     */
    public synchronized Map<ProcessInfo, MDPInfo> getMdpInfoMap() {
        return mdpInfoMap;
    }
    
    /**
     * With no explicit default, returns the first key in HashMap iteration order, which is
     * arbitrary when several processes are configured, or null when none are.
     */
    public ProcessInfo getDefaultProcessInfo(){
        if(null == defaultInfo) {
            Set<ProcessInfo> infoSet = mdpInfoMap.keySet();
            Iterator<ProcessInfo> Iterator = infoSet.iterator();
            if (Iterator.hasNext()) {
                ProcessInfo info = Iterator.next();
                return info;
            }
        }
        return defaultInfo;
    }
    
	public boolean isEnableMrbIRService() {
		return mrbIRService;
	}
	public void setEnableMrbIRService(boolean mrbIRService) {
		this.mrbIRService = mrbIRService;
	}
}
