/*
 * Loads a directory's SSL settings and answers queries for file paths, store types and passwords.
 * The constructor canonicalises the directory and first tries the "filelist" object of
 * manifest.json, but only when WrapUtil.isCloudSOPEnv() is true. Otherwise, or if that fails, it
 * reads the "ssl" area of certificateConfig.xml, and then an sslRootPath setting may move the
 * directory. Every getter branches on whether the JSON tree was loaded: JSON entries are keyed by
 * file name, while XML items are keyed by section, and the paired overloads hand off to each other
 * to reach the active source. Stored passwords are encrypted and are decrypted with WrapUtil's
 * working key.
 */
package com.huawei.communicate.core.ssl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.communicate.impl.core.ssl.ConfigurationChangedListener;
import com.huawei.communicate.impl.core.ssl.Option;
import com.huawei.communicate.impl.core.ssl.util.AreaDescContainer;
import com.huawei.communicate.impl.core.ssl.util.CommStyleInfo;
import com.huawei.communicate.impl.core.ssl.util.CommStyleManager;
import com.huawei.communicate.impl.core.ssl.util.DescContainer;
import com.huawei.wrap.WrapCipherException;
import com.huawei.wrap.WrapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据配置文件，解码证书配置信息。
 */
public final class Configurator {

    /**
     * This block runs once, when the class loads and before any decryption; a failure is only
     * logged, so loading continues.
     */
    private static Logger logger = LoggerFactory.getLogger(Configurator.class);

    // SSL 配置文件名
    private static final String SSL_CONFIG_FILE_NAME = "certificateConfig.xml";

    // JSON SSL 配置文件名
    private static final String SSL_JSON_CONFIG_FILE_NAME = "manifest.json";

    private static final String DEFAULT_KEY_FILE= "server.p12";

    private static final String DEFAULT_TRUST_FILE = "trust.cer";

    private static final String DEFAULT_TRUST_JKS = "trust.jks";

    /**
     * Holds the argument path until setConfigPath canonicalises it; the constructor may then
     * replace or extend it using sslRootPath, and every returned file path is built from it.
     */
    private String configPath = "";

    private CommStyleInfo commStyleFile = null;

    /**
     * Set only by a successful XML read, and stays null in JSON mode.
     */
    private AreaDescContainer sslConfig = null;

    /**
     * Set only by a successful JSON read; whether it is non-null decides which source every getter
     * consults.
     */
    private JsonNode sslObject = null;

    private final Object confMutext = new Object();

    private List<ConfigurationChangedListener> confListeners = null;

    private Option option = null;

    static {
        // 设置动态密钥路径
        try {
            WrapUtil.setDynKeyDir();
        } catch (Exception e) {
            logger.info("setDynKeyDir fail.",e);
        }
    }

    /**
     * 构造函数。
     *
     * @param path 配置文件路径
     */
    public Configurator(String path) {
        // Returns false when the path is null, the directory does not exist, or the chosen config
        // file fails to parse.
        boolean succeed = setConfigPath(path);
        if (!succeed) {
            String msg = path + File.separator + SSL_CONFIG_FILE_NAME + " is not exist or not well formed.";
            throw new IllegalArgumentException(msg);
        }
        // This is an XML lookup, so it yields null whenever the JSON read succeeded, because
        // sslConfig then stays null.
        String sslRootPath = getValue("sslRootPath","path");

        try {
            // Usually leaves the path unchanged, since setConfigPath already canonicalised it; if
            // this fails, the previous value is kept.
            configPath = (new File(configPath)).getCanonicalPath();
        } catch (IOException e) {
            logger.info("getCanonicalPath fail. path:{}",path);
        }
        // An absolute sslRootPath replaces the directory and a relative one is appended to it:
        // with /opt/ssl, "certs" gives /opt/ssl/certs, while "/etc/certs" gives /etc/certs.
        if (sslRootPath != null) {
            File file = new File(sslRootPath);
            if (file.isAbsolute()) {
                try {
                    configPath = file.getCanonicalPath();
                } catch (IOException e) {
                    logger.info("getCanonicalPath fail. sslRootPath:{}",sslRootPath);
                }
            } else {
                configPath += File.separator + sslRootPath;
            }
        }

        confListeners = new ArrayList<ConfigurationChangedListener>();
        // Stays null unless the two-argument constructor or setOption assigns it.
        option = null;
    }

    /**
     * 构造函数。
     *
     * @param path 配置文件路径
     * @param optionFile 选项文件路径
     */
    public Configurator(String path,String optionFile) {
        this(path);
        // By default the option file sits in the directory as adjusted by sslRootPath.
        String optionpath = getConfigPath();
        // In that environment, when the given path is the SSL root or its "internal" subdirectory,
        // the option file is read from WrapUtil.getImapConfigPath("ssl") instead.
        if (WrapUtil.isCloudSOPEnv() &&
                (path.equals(WrapUtil.getSSLRoot()) ||
                        path.equals(WrapUtil.getSSLRoot() +
                                File.separator + "internal"))) {
            optionpath = WrapUtil.getImapConfigPath("ssl");
        }
        option = new Option(optionpath + File.separator + optionFile);
    }

    /**
     * 判断option配置项读取是否成功
     * @return 是否读取成功
     */
    public Boolean isNullOfOption() {
        // Only the one-argument constructor leaves this true, and only until setOption supplies a
        // value.
        return option == null;
    }

    /**
     * 获取CRL文件路径。
     *
     * @return 如果一切正常，则返回CRL文件路径，否则返回null值
     */
    public String getCRL() {
        String file_name = getValue("crl", "file");
        if (file_name == null || "".equals(file_name)) {
            return null;
        }

        String type = getValue("crl", "type");
        if(null == type){
            type = "";
        }

        StringBuilder path = new StringBuilder();
        // Builds configPath/crl/type/file; for example, /opt/ssl with type PEM and file a.crl
        // gives /opt/ssl/crl/PEM/a.crl, and a missing type leaves an empty segment.
        path.append(configPath).append(File.separator).append("crl").append(File.separator)
                .append(type).append(File.separator).append(file_name);
        return path.toString();
    }

    /**
     * 获取服务器端证书密钥
     */
    public char[] getKeyPassword() {

        if(sslObject != null) {
            // In JSON mode the XML keys are ignored and the keyPass entry of server.p12 is used
            // instead.
            return getKeyPassword(DEFAULT_KEY_FILE);
        }

        String encrypted_pwd = getValue("keyStore", "keyPassword");
        if (encrypted_pwd == null) {
            return null;
        }

        try {
            // Any decryption failure is logged and produces null.
            return WrapUtil.decryptByWorkingKey(encrypted_pwd.toCharArray());
        } catch (Exception e) {
            logger.error("getKeyPassword Exception", e);
        }
        return null;
    }

    /**
     * 获取服务器端证书密钥
     *
     * @param fname 文件名
     */
    public char[] getKeyPassword(String fname) {
        // Each overload branches on sslObject in the same way, so this call and the no-argument
        // version hand off to each other exactly once; in XML mode fname is ignored.
        if(sslObject != null) {
            String encrypted_pwd = getValueJSON(fname, "keyPass");
            if (encrypted_pwd == null) {
                return null;
            }

            try {
                return WrapUtil.decryptByWorkingKey(encrypted_pwd.toCharArray());
            } catch (Exception e) {
                logger.error("getKeyPassword fname Exception", e);
                return null;
            }
        }
        return getKeyPassword();
    }

    /**
     * 获取服务器端证书库文件路径。
     *
     * @return KeyStore文件名全路径
     */
    public String getKeyStore() {

        if(sslObject != null) {
            return getKeyStore(DEFAULT_KEY_FILE);
        }

        String file_name = getValue("keyStore", "file");
        if (file_name == null || "".equals(file_name)) {
            return null;
        }
        String type = getValue("keyStore", "type");
        if(null == type){
            type = "";
        }
        StringBuilder path = new StringBuilder();
        // The XML layout places the key store under keyStore/type/file inside configPath.
        path.append(configPath).append(File.separator).append("keyStore").append(File.separator)
                .append(type).append(File.separator).append(file_name);
        return path.toString();
    }

    /**
     * 获取服务器端证书库文件路径。
     *
     * @param fname 文件名
     * @return KeyStore文件名全路径
     */
    public String getKeyStore(String fname) {

        if(sslObject != null) {
            // JSON entries are plain file names directly under configPath, with no subdirectory or
            // type segment.
            return configPath + File.separator + fname;
        }
        return getKeyStore();
    }

    /**
     * 获取服务器端证书库类型。
     *
     * @return 服务器端证书库类型
     */
    public String getKeyStroeType() {

        if(sslObject != null) {
            return getKeyStoreType(DEFAULT_KEY_FILE);
        }

        String keyStoreType = getValue("keyStore", "type");
        // The raw XML type goes through the same PFX mapping that JSON uses.
        return convertKeyStoreType(keyStoreType);
    }

    /**
     * 获取服务器端证书库类型。
     *
     * @param fname 文件名
     * @return 服务器端证书库类型
     */
    public String getKeyStoreType(String fname) {

        if(sslObject != null) {
            String keyStoreType = getValueJSON(fname, "storeType");
            return convertKeyStoreType(keyStoreType);
        }
        return getKeyStroeType();
    }

    /**
     * 根据证书类型来转化不同的storeType
     * @param keyStoreType 源类型
     * @return 目标类型
     */
    private static String convertKeyStoreType(String keyStoreType) {
        if (keyStoreType != null) {
            //PFX 转换为 pkcs12
            keyStoreType = "PFX".equals(keyStoreType) ? "pkcs12" : keyStoreType;
        }
        return keyStoreType;
    }

    /**
     * 获取服务器端证书库密钥。
     *
     * @return 服务器端证书库密钥
     */
    public char[] getStorePassword() {

        if(sslObject != null) {
            return getStorePassword(DEFAULT_KEY_FILE);
        }

        String encrypted_pwd = getValue("keyStore", "storePassword");
        if (encrypted_pwd == null) {
            return null;
        }

        try {
            return WrapUtil.decryptByWorkingKey(encrypted_pwd.toCharArray());
        } catch (Exception e) {
            logger.error("getStorePassword Exception", e);
        }
        return null;
    }

    /**
     * 获取服务器端证书库密钥。
     *
     * @param fname 文件名
     * @return 服务器端证书库密钥
     */
    public char[] getStorePassword(String fname) {

        if(sslObject != null) {
            // Reads storePass, while getKeyPassword reads keyPass, even when both entries belong
            // to the same file.
            String encrypted_pwd = getValueJSON(fname, "storePass");
            if (encrypted_pwd == null) {
                return null;
            }

            try {
                return WrapUtil.decryptByWorkingKey(encrypted_pwd.toCharArray());
            } catch (Exception e) {
                logger.error("getStorePassword fname Exception", e);
                return null;
            }
        }

        return getStorePassword();
    }

    /**
     * 获取信任证书文件路径。
     *
     * @return 信任证书文件路径
     */
    public String getTrustCert() {

        if(sslObject != null) {
            // In JSON mode the trust certificate defaults to trust.cer under configPath.
            return getTrustCert(DEFAULT_TRUST_FILE);
        }

        String file_name = getValue("trust", "file");
        if (file_name == null || "".equals(file_name)) {
            return null;
        }
        String type = getValue("trust", "type");
        if(null == type){
            type = "";
        }
        StringBuilder path = new StringBuilder();
        path.append(configPath).append(File.separator).append("trust").append(File.separator)
                .append(type).append(File.separator).append(file_name);
        return path.toString();
    }

    /**
     * 获取信任证书文件路径。
     *
     * @param fname 文件名
     * @return 信任证书文件路径
     */
    public String getTrustCert(String fname) {

        if(sslObject != null) {
            return configPath + File.separator + fname;
        }

        return getTrustCert();
    }

    /**
     * 获取证书库jks文件路径。
     *
     * @return 证书库jks文件路径
     */
    public String getTrustStore() {

        if(sslObject != null) {
            // A trust store exists only in JSON mode; in XML mode this logs an error and returns
            // an empty string rather than null.
            return configPath + File.separator + DEFAULT_TRUST_JKS;
        }

        logger.error("{} parse error. check init", SSL_JSON_CONFIG_FILE_NAME);
        return "";
    }

    /**
     * 获取证书库jks类型。
     *
     * @return 证书库jks类型。
     */
    public String getTrustStoreType() {
        if(sslObject != null) {
            String keyStoreType = getValueJSON(DEFAULT_TRUST_JKS, "storeType");
            return convertKeyStoreType(keyStoreType);
        }

        logger.error("{} parse error. check init", SSL_JSON_CONFIG_FILE_NAME);
        return "";
    }

    /**
     * 获取证书库jks密码。
     *
     * @return 证书库jks密码。
     */
    public char[] getTrustStorePassword() {
        if(sslObject != null) {
            // The trust store's type and password come from the trust.jks entry of the file list.
            String trustJksPass = getValueJSON(DEFAULT_TRUST_JKS, "storePass");

            if (trustJksPass == null) {
                logger.error("{} parse error. check init.trustJksPass is null",
                        SSL_JSON_CONFIG_FILE_NAME);
                return null;
            }

            try {
                return WrapUtil.decryptByWorkingKey(trustJksPass.toCharArray());
            } catch (WrapCipherException e) {
                logger.error("getStorePassword fname Exception", e);
                return null;
            }
        }

        logger.error("{} parse error. check init", SSL_JSON_CONFIG_FILE_NAME);
        // XML mode returns an empty array, but a missing or undecryptable JSON entry returns null,
        // so callers have to handle both results.
        return new char[0];
    }

    /**
     * 获取配置项值。
     *
     * @param item 配置项名称
     * @param name 配置项参数名
     * @return 配置项值
     */
    public String getValue(String item, String name) {
        if (sslConfig == null) {
            return null;
        }

        // item selects a section of the "ssl" area and name selects a parameter inside it; if
        // either is missing the result is null.
        DescContainer desc = this.sslConfig.getDescContainer(item);
        if (desc == null) {
            return null;
        }

        return desc.getParasItemValue(name);
    }

    /**
     * 解析配置文件。
     *
     * @param configFile 配置文件路径
     * @return 失败时返回false, 成功时或配置文件不存在时，则返回true
     */
    private boolean readFrom(String configFile) {
        File file = new File(configFile);
        // A missing XML file counts as success while sslConfig stays null, so the constructor does
        // not throw and every XML lookup returns null.
        if (!file.exists()) {
            return true;
        }

        this.commStyleFile = CommStyleManager.getInstance().getAbsCommStyleFile(configFile);
        if (this.commStyleFile == null) {
            return false;
        }

        this.sslConfig = this.commStyleFile.getAreaDescContainer("ssl");
        if (this.sslConfig == null) {
            return false;
        }

        return true;
    }

    /**
     * 获取配置项JSON值。
     *
     * @param item 配置项名称
     * @param name 配置项参数名
     * @return 配置项值
     */
    public String getValueJSON(String item, String name) {

        if (sslObject == null) {
            return null;
        }

        JsonNode itemNode = sslObject.get(item);
        // Checks both levels before reading; Jackson's textValue returns null for non-text nodes
        // such as numbers.
        if (itemNode == null || itemNode.get(name) == null) {
            return null;
        }
        return itemNode.get(name).textValue();
    }
    /**
     * 解析JSON配置文件。
     *
     * @param configFile 配置文件路径
     * @return 成功时为true 失败时为false
     */
    private boolean readFromJSON(String configFile) {

        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(configFile);
            // The file is read fully into memory in 1024-byte chunks and only then decoded as
            // UTF-8.
            byte[] bytes = new byte[1024];
            int len = -1;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            len = inputStream.read(bytes);
            while (len != -1) {
                outputStream.write(bytes, 0, len);
                len = inputStream.read(bytes);
            }

            bytes = outputStream.toByteArray();
            String str = new String(bytes, StandardCharsets.UTF_8);
            ObjectMapper objectMapper = new ObjectMapper();
            sslObject = objectMapper.readTree(str);
            // Keeps only the "filelist" child; if it is absent, get returns null and the method
            // reports failure.
            sslObject = sslObject.get("filelist");
        } catch (Exception e) {

            // Parse and I/O errors are logged without their cause, and the result is then decided
            // by sslObject alone.
            logger.error("readFromJSON configFilePath:{}" ,configFile);
        } finally {

            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("readFromJSON", e);
                }
            }
        }

        return sslObject != null;
    }

    /**
     * 设置配置文件路径，并读取配置信息。
     *
     * @param path 配置文件路径
     * @return 如果成功读取了配置信息，则返回true， 否则返回false
     */
    private boolean setConfigPath(String path) {
        if (path == null) {
            return false;
        }

        configPath = path;
        // In that environment, passing the SSL root itself redirects reading to its "internal"
        // subdirectory.
        if (WrapUtil.isCloudSOPEnv()) {

            String defPath = WrapUtil.getSSLRoot();
            if (path.equals(defPath)) {
                configPath = path + File.separator + "internal";
            }
        }

        File certConfFile = new File(configPath);
        try {
            configPath = certConfFile.getCanonicalPath();
        } catch (IOException e) {
            logger.error("getCanonicalPath error ");
        }

        certConfFile = new File(configPath);
        // A missing directory is the only path-level failure.
        if (!certConfFile.exists()) {
            return false;
        }

        /**
         * 读取配置
         */
        boolean result = false;
        // JSON is tried first, and only in that environment; after a JSON failure, or in any other
        // environment, the XML file is read.
        if (WrapUtil.isCloudSOPEnv()) {
            result = readFromJSON(configPath
                    + File.separator
                    + SSL_JSON_CONFIG_FILE_NAME);
        }

        if (!result) {
            result = readFrom(configPath
                    + File.separator
                    + SSL_CONFIG_FILE_NAME);
        }

        return result;
    }

    /**
     * 取得配置路径信息。
     *
     * @return 配置路径
     */
    public String getConfigPath() {
        return configPath;
    }

    public Option getOption() {
        return option;
    }

    public void setOption(Option option) {
        this.option = option;
    }
}
