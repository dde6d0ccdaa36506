/*
 * Loads SSL settings once, at construction. Most values come from the options container in the ssl
 * area of a local option XML file read through CommStyleManager. Version and enableAuthPeer come
 * from a REST settings service through getOptionParasItem. readOption fills fields in order, so a
 * failure part way leaves earlier fields loaded and later ones at their defaults. The getters only
 * return these fields, and nothing reloads them after construction.
 */
package com.huawei.communicate.impl.core.ssl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.communicate.core.IRWebClient;
import com.huawei.communicate.core.IRWebResponse;
import com.huawei.communicate.impl.core.ssl.util.AreaDescContainer;
import com.huawei.communicate.impl.core.ssl.util.CommStyleInfo;
import com.huawei.communicate.impl.core.ssl.util.CommStyleManager;
import com.huawei.communicate.impl.core.ssl.util.DescContainer;
import com.huawei.wrap.WrapUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Option
{
    /**
     * 日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(Option.class);
    
    /**
     * SSL版本
     */
    private String version = "TLSv1.2";
    
    /**
     * 加密级别
     */
    private String encryptLevel = "high";
    
    /**
     * 对端认证
     */
    private boolean enableAuthPeer = false;
    
    /**
     * SSL是否开启
     */
    private boolean enableSSL = true;
    
    /**
     * SSL会话重用是否开启
     */
    private boolean enableSessionReuse = true;
    
    /**
     * SSL会话重用有效时长
     */
    private int sessionTimeout = 300;
    
    /**
     * SSL端口是否自动适应
     */
    private boolean enableSSLPortAutoAdapt = false;
    
    /**
     * 配置文件
     */
    private CommStyleInfo optionCommStyle = null;
    
    /**
     * 配置项
     */
    private DescContainer options = null;
    
    /**
     * 安全DH长度
     */
    private String secureDHLen = "2048";
    /**
     * Maximum number of one-second retries while the version setting is unavailable; 600 bounds
     * the blocking wait in the constructor at about ten minutes.
     */
    private int waitTimeForOption = 600;
    
    public Option(String optionFile)
    {
        // The boolean result of readOption is discarded; callers see only the field values.
        readOption(optionFile);
    }
    
    /**
     * 从option.xml文件中读取配置项
     * 
     * @param optionFile 文件路径
     * @return 读取是否成功
     */
    private boolean readOption(String optionFile)
    {
        File file = new File(optionFile);
        // A missing file leaves every field at its default, for example version TLSv1.2 and
        // sessionTimeout 300.
        if (!file.exists())
        {
            LOG.error("option.xml is not exists");
            
            // 文件不存在只返回正确
            return true;
        }
        // A null parse result also leaves all defaults in place.
        optionCommStyle = CommStyleManager.getInstance().getAbsCommStyleFile(optionFile);
        if (null == optionCommStyle)
        {
            return false;
        }
        
        AreaDescContainer ssl = optionCommStyle.getAreaDescContainer("ssl");
        
        options = ssl.getDescContainer("options");
        if (null == options)
        {
            return false;
        }
        
        try
        {
            // Boolean.valueOf gives false for null or any text other than true ignoring case, so
            // an absent enableSSL entry turns SSL off instead of keeping the default.
            enableSSL = Boolean.valueOf(options.getParasItemValue("enableSSL"));
            version = getOptionParasItem("version");
            int retryTimes = 0;
            
            // Polls once per second while the service returns nothing; an interrupt is only
            // logged, and the loop keeps counting toward the limit.
            while (null == version && retryTimes < waitTimeForOption)
            {
                retryTimes += 1;
                LOG.info("getOptionParasItem return null ");
                
                try
                {
                    TimeUnit.SECONDS.sleep(1);
                    version = getOptionParasItem("version");
                }
                catch (InterruptedException e)
                {
                    LOG.error("sleep failed.", e);
                }
                
            }
            // After 600 failed attempts TLSv1.2 is used, so version is never left null.
            if (null == version)
            {
                version = "TLSv1.2";
                LOG.error("get version from system is null, pick the default value!");
            }
            encryptLevel = options.getParasItemValue("encryptLevel");
            // Fetched once with no retry; a null answer parses to false.
            enableAuthPeer = Boolean.parseBoolean(getOptionParasItem("enableAuthPeer"));
            enableSessionReuse = Boolean.parseBoolean(options.getParasItemValue("enableSessionReuse"));
            // A missing or non-numeric sessionTimeout throws NumberFormatException, so the flags
            // read above stay set while enableSSLPortAutoAdapt and secureDHLen keep their
            // defaults.
            sessionTimeout = Integer.parseInt(options.getParasItemValue("sessionTimeout"));
            enableSSLPortAutoAdapt = Boolean.parseBoolean(options.getParasItemValue("enableSSLPortAutoAdapt"));
            secureDHLen = options.getParasItemValue("secureDHLen");
        }
        catch (NumberFormatException e)
        {
            LOG.error("readOption() error.", e);
            return false;
        }
        return true;
    }
    
    /**
     * Fetches one setting with a GET request. The JSON reply must hold a text field named by the
     * full key path; for example, paraItem version reads field
     * /imap/common/ssl_option/global/version. A null response, a non-200 status or any exception
     * gives null.
     */
    private static String getOptionParasItem(String paraItem)
    {
        String url = WrapUtil.getIRBaseURL() + "/rest/settingservice/params/imap/common/ssl_option/global/" + paraItem;
        
        String key = "/imap/common/ssl_option/global/" + paraItem;
        
        // 创建http请求头字段
        Map<String, String> header = new HashMap<>(1);
        header.put("Content-Type", "application/json");
        
        try
        {
            IRWebResponse response = IRWebClient.get(url, header);
            if (null == response)
            {
                LOG.error("getOptionParasItem {} failed,response is null.", paraItem);
                return null;
            }
            
            if (response.getStatusLine().getStatusCode() != 200)
            {
                LOG.error("getOptionParasItem {} failed,status code:{}.",
                    paraItem,
                    Integer.valueOf(response.getStatusLine().getStatusCode()));
                return null;
            }
            
            // 返回码是200，就解析结果
            String result = response.getContent();
            ObjectMapper objectMapper = new ObjectMapper();
            // get returns null for an absent field, and the resulting exception is caught below; a
            // non-text node makes textValue return null.
            return objectMapper.readTree(result).get(key).textValue();
            
        }
        catch (Exception e)
        {
            LOG.error("getOptionParasItem {}  error:{}", paraItem, e.getMessage());
            return null;
        }
        
    }
    
    /**
     * Keeps every field at its declared default without reading any file or service.
     */
    public Option(){}
    
    /**
     * @return 返回 version。
     */
    public String getVersion()
    {
        return version;
    }
    
    /**
     * @return 返回 encryptLevel。
     */
    public String getEncryptLevel()
    {
        return encryptLevel;
    }
    
    /**
     * @return 返回 enableAuthPeer。
     */
    public boolean isEnableAuthPeer()
    {
        return enableAuthPeer;
    }
    
    /**
     * @return 返回 enableSSL。
     */
    public boolean isEnableSSL()
    {
        return enableSSL;
    }
    
    /**
     * @return 返回 enableSessionReuse。
     */
    public boolean isEnableSessionReuse()
    {
        return enableSessionReuse;
    }
    
    /**
     * @return 返回 sessionTimeout。
     */
    public int getSessionTimeout()
    {
        return sessionTimeout;
    }
    
    /**
     * @return 返回 enableSSLPortAutoAdapt。
     */
    public boolean isEnableSSLPortAutoAdapt()
    {
        return enableSSLPortAutoAdapt;
    }
    
    /**
     * @return 返回 secureDHLen。
     */
    public String getSecureDHLen()
    {
        return secureDHLen;
    }
}
