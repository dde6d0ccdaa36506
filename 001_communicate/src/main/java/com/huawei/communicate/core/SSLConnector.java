/*
 * Opens an SSL client socket through an injected SSLSocketFactory, which setSocketFactory must
 * supply before createSSLSocket is called. createSSLSocket logs and returns null instead of
 * throwing when the factory is missing or socket creation fails, so callers must check for null.
 */
package com.huawei.communicate.core;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 建立一个SSL的连接.
 */
public class SSLConnector {
    
    private static Logger logger = LoggerFactory.getLogger(SSLConnector.class);
    
    private SSLSocketFactory socketFactory = null;
    
    /**
     * 设置初始化的SocketFactory.
     * @param socketFactory socketFactory
     */
    public void setSocketFactory(SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }
    
    Socket createSSLSocket(String host, int port) {
        // Without a factory no socket can be built, so the else branch logs and returns null.
        if (null != socketFactory) {
            try {
                logger.info("Creating Socket from business moduleFactory implemention");
                return socketFactory.createSocket(host, port);
            } catch (UnknownHostException e) {
                logger.error("Not able to connect to Host: " + host + " Port:" + port, e);
            } catch (IOException e) {
                logger.error("IOError: Host " + host + " Port " + port, e);
            }
            // Reached only after a catch block has logged the cause; both failure kinds end in the
            // same null result.
            logger.error("Creating Socket from business moduleFactory implemention Failed");
            return null;
          
        }  else {
            logger.error("SocketFactory is NULL.");
            return null;
        }
    }
}
