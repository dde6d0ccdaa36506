package com.huawei.communicate.core.ssl;

/**
 * This exception is used when unsupported protocol is required.
 */
public class NoSuchProtocolVersionException extends Exception {

      
    public NoSuchProtocolVersionException() {
    	  super();
    }
  
 
    public NoSuchProtocolVersionException(String s) {
    	  super(s);
    }
        
    public NoSuchProtocolVersionException(String s, Throwable throwable) {
    	  super(s, throwable);
    }
}
