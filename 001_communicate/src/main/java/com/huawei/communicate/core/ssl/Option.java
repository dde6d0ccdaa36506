/*
 * Holds the TLS settings for a connection: protocol version, encryption level, peer
 * authentication, the SSL switch, session reuse and timeout, and SSL port auto-adaption. The
 * no-argument constructor keeps only the built-in defaults. The file constructor sets the same
 * defaults and then overwrites them from the "options" block of the "ssl" area that
 * CommStyleManager loads from the file. Callers read the results through the getters.
 */
package com.huawei.communicate.core.ssl;

import com.huawei.communicate.core.ssl.util.AreaDescContainer;
import com.huawei.communicate.core.ssl.util.CommStyleInfo;
import com.huawei.communicate.core.ssl.util.CommStyleManager;
import com.huawei.communicate.core.ssl.util.DescContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Option {

  private String version;

  private String encryptLevel;

  private boolean enableAuthPeer;

  private boolean enableSSL;
	
  private boolean enableSessionReuse;
	
  private int sessionTimeout;
	
  private boolean enableSSLPortAutoAdapt;

  private CommStyleInfo optionCommStyle = null;
  private DescContainer options = null;
	
	public Option(){
	  version = "TLSv1";
	  encryptLevel="medium";
	  enableAuthPeer=false;
	  enableSSL = true;
	  enableSessionReuse=true;
	  sessionTimeout=300;
	  enableSSLPortAutoAdapt = false;
	  optionCommStyle = null;
	  options=null;
	}
	
	public Option(String optionFile){
		version = "TLSv1";
		encryptLevel="medium";
		enableAuthPeer=false;
		enableSSL = true;
		enableSessionReuse=true;
		sessionTimeout=300;
		enableSSLPortAutoAdapt = false;
		optionCommStyle = null;
		options=null;
		// The boolean from readOption is discarded. A missing file or "options" block leaves the
		// defaults. A parse failure keeps whatever values were assigned before it.
		readOption(optionFile);	
	}

  private boolean readOption(String optionFile) {
		optionCommStyle = CommStyleManager.getInstance().getAbsCommStyleFile(optionFile);
	    if (optionCommStyle == null) {
	      return false;
	    }
	    AreaDescContainer ssl = optionCommStyle.getAreaDescContainer("ssl");
	    options = ssl.getDescContainer("options");
	    if (options == null) {
	      return false;
	    }

	    try {
		    // Boolean.valueOf is true only for "true" in any letter case, so any other text, such
		    // as "yes", gives false.
		    enableSSL =Boolean.valueOf(options.getParasItemValue("enableSSL")).booleanValue();

	      version = options.getParasItemValue("version");
	      encryptLevel = options.getParasItemValue("encryptLevel");
	      enableAuthPeer = Boolean.valueOf(options.getParasItemValue("enableAuthPeer")).booleanValue();
	      enableSessionReuse=Boolean.valueOf(options.getParasItemValue("enableSessionReuse")).booleanValue();
	      // Text that is not a plain integer, such as "300s", throws NumberFormatException. The
	      // fields set above then keep their file values, while enableSSLPortAutoAdapt keeps its
	      // default false.
	      sessionTimeout=Integer.valueOf(options.getParasItemValue("sessionTimeout")).intValue();
	      enableSSLPortAutoAdapt=Boolean.valueOf(options.getParasItemValue("enableSSLPortAutoAdapt")).booleanValue();
		  } catch (NumberFormatException nfex) {
			  Logger log = LoggerFactory.getLogger(Option.class);
			  log.error("readOption() error.", nfex);
		    return false;
		  }
	    return true;
	}
	
	public String getVersion() {
		return version;
	}

	public String getEncryptLevel() {
		return encryptLevel;
	}

	public boolean isEnableAuthPeer() {
		return enableAuthPeer;
	}

	public boolean isEnableSSL() {
		return enableSSL;
	}

	public boolean isEnableSessionReuse() {
		return enableSessionReuse;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}
	
	public boolean isEnableSSLPortAutoAdapt(){
		return enableSSLPortAutoAdapt;
	}
}
