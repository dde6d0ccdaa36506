/*
 * Loads the "high" and "all" cipher suite lists for one protocol version from
 * cipherSuiteConfig.xml and exposes them through the static getCipherList. The first getInstance
 * call runs init, which looks for the file under the given certificate path and then under the ssl
 * config path, and stores each ':'-separated list in a static array. Later getInstance calls
 * return the same instance and ignore their arguments. getCipherList returns null for a level
 * until a successful init has filled that array.
 */
package com.huawei.communicate.core.ssl.util;

import com.huawei.communicate.impl.core.ssl.util.AreaDescContainer;
import com.huawei.communicate.impl.core.ssl.util.CommStyleInfo;
import com.huawei.communicate.impl.core.ssl.util.CommStyleManager;
import com.huawei.communicate.impl.core.ssl.util.DescContainer;
import com.huawei.wrap.WrapUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CipherMapping {
    private static Logger logger = LoggerFactory.getLogger(CipherMapping.class);
    
    /**
     * Filled from the version's "high" parameter; stays null if init returns early or the
     * parameter is absent.
     */
    private static String[] highCiphers = null;

    private static String[] allCiphers = null;

    private static CipherMapping instance = null;
    /**
     * Synchronized so concurrent first calls create and initialize only one instance.
     */
    public static synchronized CipherMapping getInstance(String cerPath, String version) {
        if (instance == null) {
            instance = new CipherMapping(cerPath, version);
        }
        return instance;
    }

    private CipherMapping(String cerPath, String version) {
        init(cerPath, version);
    }

    private void init(String cerPath, String version) {
        String cipherSuiteFile = cerPath + File.separator + "cipherSuiteConfig.xml";
        CommStyleInfo cipherSuiteCommStyle =
            CommStyleManager.getInstance().getAbsCommStyleFile(cipherSuiteFile);
        // cipherSuiteConfig.xml文件位于config/ssl目录下，不在config根目录，
        if (cipherSuiteCommStyle == null) {
        	cipherSuiteFile = WrapUtil.getImapConfigPath("ssl") + File.separator + "cipherSuiteConfig.xml";
            cipherSuiteCommStyle =
                    CommStyleManager.getInstance().getAbsCommStyleFile(cipherSuiteFile);
        }
        // Both lookups failed, so the arrays keep their earlier values (null on first use).
        if (cipherSuiteCommStyle == null) {
            logger.error("cipherSuiteCommStyle is null, return");
            return;
        }
        AreaDescContainer cipherSuiteList =
                cipherSuiteCommStyle.getAreaDescContainer("cipherSuiteList");
        
        // A ';'-separated version list uses its last entry; "TLSvx" maps to TLSv1.2
        if(version.indexOf(";") != -1) {
        	// For example "TLSv1.1;TLSv1.2" gives "TLSv1.2" and "TLSv1;TLSvx" gives "TLSv1.2"; a
        	// value without ';' is used unchanged, even "TLSvx".
        	String[] strSplit = version.split(";");
        	if(strSplit.length > 0) {
        		version = strSplit[strSplit.length - 1];
        		if(version.equals("TLSvx")) {
        			version = "TLSv1.2";
        		}
        	}
        }
        // The version string names the entry under cipherSuiteList whose parameters hold both
        // lists.
        DescContainer versions = cipherSuiteList.getDescContainer(version);
        if (versions == null) {
            logger.error("get version cipher is null, return. version is " + version);
            return;
        }
        // Each list is replaced only when its parameter exists, so a version with only "high"
        // leaves allCiphers unchanged.
        try {
            String highCipherStr = versions.getParasItemValue("high");// 获取到配置的加密套件
            if (highCipherStr != null) {
                setHighCiphersStaticValue(highCipherStr);
            }
            String allCipherStr = versions.getParasItemValue("all");
            if (allCipherStr != null) {
                setAllCipherStaticValue(allCipherStr);
            }
        } catch (Exception e) {
            logger.error("init CipherMapping error.", e);
        }
    }
    
    private static void setAllCipherStaticValue(String allCipherStr) {
        // For example "A:B:C" becomes three entries in the same order.
        allCiphers = allCipherStr.split(":");
    }

    private static void setHighCiphersStaticValue(String highCipherStr) {
        highCiphers = highCipherStr.split(":");
    }

    /**
     * Only "high" selects the high list; any other level, including null, "medium" or "low", gets
     * the all list. A clone is returned so callers cannot change the shared arrays.
     */
    public static String[] getCipherList(String level) {
        if ("high".equals(level)) {
            return (highCiphers == null) ? null : highCiphers.clone();
        } else {
            return (allCiphers == null) ? null : allCiphers.clone();
        }
    }

}
