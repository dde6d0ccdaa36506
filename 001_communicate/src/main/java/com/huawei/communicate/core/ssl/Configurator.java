/*
 * Loads certificateConfig.xml from a configuration folder, keeps its <ssl> section, and answers
 * lookups of key store, trust store and CRL settings from it. The constructor validates and reads
 * the file, then resolves the SSL root directory that every file-path getter builds on. The
 * password getters decrypt stored values through Util.decrypt and return null on absence or
 * failure. An optional Option holds cipher-suite settings, and a list guarded by confMutext
 * records configuration-change listeners.
 */
package com.huawei.communicate.core.ssl;

import com.huawei.communicate.core.ssl.util.AreaDescContainer;
import com.huawei.communicate.core.ssl.util.CommStyleInfo;
import com.huawei.communicate.core.ssl.util.CommStyleManager;
import com.huawei.communicate.core.ssl.util.DescContainer;
import com.huawei.communicate.core.ssl.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 证书配置
 * 
 */
public final class Configurator {
    
    /**
     * 配置文件夹路径.
     */
    private String configPath = "";

    // 读取到的证书配置文件.
    private CommStyleInfo commStyleFile = null;

    /**
     * The <ssl> area of the loaded file; getValue reads every setting from it, and the constructor
     * throws unless it was found.
     */
    private AreaDescContainer sslConfig = null;

    /**
     * ssl配置文件名称.
     */
    private static final String sslConfigFileName = "certificateConfig.xml";
    
    // 同步监听列表
    private final Object confMutext = new Object();

    // 配置信息变更监听列表
    private List confListeners = null;

    /**
     * Cipher-suite settings; null unless the two-argument constructor or setOption supplies them.
     */
    private Option option = null;

    /**
     * 
     * 构造函数
     * @param path 配置文件夹路径.
     */
    public Configurator(String path) {
        // 设置配置文件
        boolean succeed = this.setConfigPath(path);
        // setConfigPath fails when path is null, the folder does not exist, or the XML or its
        // <ssl> area cannot be read; the message names the expected file.
        if (!succeed) {
            StringBuffer msg = new StringBuffer();
            msg.append(path);
            msg.append(File.separator);
            msg.append(sslConfigFileName);
            msg.append(" is not exist or not well formed.");
            throw new java.lang.IllegalArgumentException(msg.toString());
        }

        // 配置SSL根目录
        String sslRootPath = getValue("sslRootPath", "path");
        // The SSL root defaults to the configuration folder itself; an absolute sslRootPath
        // replaces it and a relative one is appended, so folder conf with sslRootPath certs gives
        // conf/certs made absolute.
        configPath = new File(path).getAbsolutePath();
        if (sslRootPath != null) {
            File file = new File(sslRootPath);
            if (file.isAbsolute()) {
                configPath = file.getAbsolutePath();
            } else {
                configPath = configPath + File.separator + sslRootPath;
            }
        }

        confListeners = new ArrayList();

        // 加密套配置文件
        option = null;
    }

    /**
     * 
     * 构造函数
     * @param path 配置文件夹.
     * @param optionFile 加密套参数配置文件
     */
    public Configurator(String path, String optionFile) {
        this(path);
        String optionpath = this.getConfigPath();
        // The option file is resolved against the SSL root computed by the first constructor, not
        // against path itself.
        option = new Option(optionpath + File.separator + optionFile);
    }

    /**
     * 设置加密套参数配置类
     * @param option 加密套参数配置类
     */
    public void setOption(Option option) {
        this.option = option;
    }

    /**
     * 获取加密套参数配置类
     * @return 加密套参数配置类
     */
    public Option getOption() {
        return this.option;
    }

    /**
     * 增加配置改变监听
     * @param listener 监听对象
     */
    public boolean addConfigurationListener(ConfigurationChangedListener listener) {
        synchronized (confMutext) {
            // Duplicates are refused and reported as false, so a listener is registered at most
            // once.
            if (!confListeners.contains(listener)) {
                return confListeners.add(listener);
            } else {
                return false;
            }
        }
    }

    /**
     * 删除配置改变监听.
     * @param listener 监听对象
     * @return true 删除成功 false 未找到监听对象
     */
    public boolean removeConfigurationListener(ConfigurationChangedListener listener) {
        synchronized (confMutext) {
            // Returns false when the listener was never registered.
            return confListeners.remove(listener);
        }
    }

    /**
     * 获取配置文件路径.
     * @return 配置文件路径
     */
    public String getConfigPath() {
        return configPath;
    }

    /**
     * 返回crl文件路径.
     * @return crl文件所在目录
     */
     public String getCRL() {
         // A missing or empty file attribute means no CRL is configured, so null is returned.
         String file_name = getValue("crl", "file");
         if ((file_name == null) || "".equals(file_name)) {
		            return null;
		        }
         // A missing type becomes an empty directory segment; with type PEM and file ca.crl the
         // result is <root>/crl/PEM/ca.crl.
         String type = getValue("crl", "type");
         if (null == type) {
             type = "";
        }
         StringBuilder path = new StringBuilder();
         path.append(configPath).append(File.separator).append("crl").append(File.separator)
                 .append(type).append(File.separator).append(file_name);
        
        return path.toString();
    }

     /**
      * 获得 KeyMaterial私钥密码.
      * @return 私钥密码；如果为空，返回null
      */
    public char[] getKeyPassword() {
        // The stored value is encrypted; null comes back both when it is absent and when
        // Util.decrypt throws IOException, so callers cannot tell the two apart.
        String encrypted_pwd = getValue("keyStore", "keyPassword");
        if (encrypted_pwd == null) {
            return null;
        }

        String decrypted_pwd;
        try {
            decrypted_pwd = Util.decrypt(encrypted_pwd);
            return decrypted_pwd.toCharArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 获得 KeyMaterial证书文件所在位置.
     * 
     * @return KeyMaterial证书文件所在位置
     */
    public String getKeyStore() {
    	String file_name = getValue("keyStore", "file");
		        if ((file_name == null) || "".equals(file_name)) {
		            return null;
		        }
		        String type = getValue("keyStore", "type");
		        if (null == type) {
		            type = "";
		        }
		        StringBuilder path = new StringBuilder();
		        path.append(configPath).append(File.separator).append("keyStore").append(File.separator)
		                .append(type).append(File.separator).append(file_name);
        
        return path.toString();
    }

    // 强制进行keyStoreType映射
    public String getKeyStroeType() {
        // The same type attribute that names the key store folder, mapped to a keystore type name.
        String keyStoreType = getValue("keyStore", "type");
        return convertKeyStoreType(keyStoreType);
    }

    // pfx --> pkcs12，其他类型无需进行转换
    private static String convertKeyStoreType(String keyStoreType) {
        if (keyStoreType != null) {
            // Only the exact uppercase "PFX" maps to "pkcs12"; lowercase "pfx", other types and
            // null pass through unchanged.
            keyStoreType = ("PFX".equals(keyStoreType)) ? "pkcs12" : keyStoreType;
        }
        return keyStoreType;
    }

    /**
     * 获得 KeyMaterial证书文件存储密码
     * @return store密码；如果为空，返回null
     */
    public char[] getStorePassword() {
        // Same decryption and null rules as getKeyPassword.
        String encrypted_pwd = getValue("keyStore", "storePassword");
        if (encrypted_pwd == null) {
            return null;
        }

        String decrypted_pwd;
        try {
            decrypted_pwd = Util.decrypt(encrypted_pwd);
            return decrypted_pwd.toCharArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 获得 可信任证书文件所在位置
     * @return 可信任证书文件所在位置
     */
    public String getTrustCert() {
    	String file_name = getValue("trust", "file");
		        if ((file_name == null) || "".equals(file_name)) {
		            return null;
		        }
		        String type = getValue("trust", "type");
		        if (null == type) {
		            type = "";
		        }
		        StringBuilder path = new StringBuilder();
		        path.append(configPath).append(File.separator).append("trust").append(File.separator)
		                .append(type).append(File.separator).append(file_name);
        
        return path.toString();
    }

    /**
     * 从证书配置文件的<ssl>标签下读取一个值.
     * @param item item
     * @param name name
     * @return 读取到的值
     */
    public String getValue(String item, String name) {
        // Returns null when the item element is absent; otherwise the named parameter from that
        // element, which callers treat as unset when null.
        DescContainer desc = sslConfig.getDescContainer(item);
        if (desc == null) {
            return null;
        }
        return desc.getParasItemValue(name);
    }

    // 读取一份xml配置文件
    private boolean readFrom(String configFile) {
        // Success needs both a parsed file and an <ssl> area; either failing makes the constructor
        // throw.
        commStyleFile = CommStyleManager.getInstance().getAbsCommStyleFile(configFile);
        if (commStyleFile == null) {
            return false;
        }

        // 读取节点
        sslConfig = commStyleFile.getAreaDescContainer("ssl");
        if (sslConfig == null) {
            return false;
        }

        return true;
    }

    private boolean setConfigPath(String configPath) {
        if (configPath == null) {
            return false;
        }
        this.configPath = configPath;

        // 文件是否存在
        File certConfFile = new File(this.configPath);
        // Made absolute before the existence check, so a relative path resolves against the
        // working directory.
        this.configPath = certConfFile.getAbsolutePath();

        certConfFile = new File(this.configPath);
        if (!certConfFile.exists()) {
            return false;
        }

        // Only the folder's existence was checked above; a missing or malformed XML file surfaces
        // here as false from readFrom.
        return readFrom(this.configPath + File.separator + sslConfigFileName);
    }

}
