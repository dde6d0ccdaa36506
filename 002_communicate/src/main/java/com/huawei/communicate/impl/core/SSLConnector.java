/*
 * Builds TLS client sockets from an SSLSocketFactory that is either passed in directly or built
 * from a certificate path and an option file through Configurator and Context. createSSLSocket
 * uses whichever factory was set last, so a setter must run first or every call returns null.
 * Errors never reach the caller: factory building and socket creation both log and leave null.
 */
package com.huawei.communicate.impl.core;

import com.huawei.communicate.core.ssl.Configurator;
import com.huawei.communicate.core.ssl.Context;
import com.huawei.communicate.core.ssl.SSLIntializtionException;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLConnector {
    private static Logger logger = LoggerFactory.getLogger(SSLConnector.class);

    /**
     * socket的创建工厂
     */
    private SSLSocketFactory socketFactory = null;

    public void setSocketFactory(SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /**
     * 设置socket的生成工厂
     *            mrb基础默认证书选项配置项
     * 
     */
    public void setSocketFactory(String sSLCertFilePath, String sSLOptionFileName) {
        // Starts as null so that any failure in Configurator, init or createSocketFactory leaves
        // no partly built factory.
        SSLSocketFactory socketFactory = null;
        Context context = new Context();
        try {
            // 获取SSLSocketFactory初始化参数
            Configurator config = new Configurator(sSLCertFilePath, sSLOptionFileName);
            // 初始化SSLContext
            context.init(config);
            // 获得初始化的SSLSocketFactory
            socketFactory = (SSLSocketFactory) context.createSocketFactory();

        } catch (SSLIntializtionException e) {
            logger.error("Get SSLSocketFactory Fail.", e);
        } catch (Exception e) {
            logger.error("Get SSLSocketFactory Fail.", e);
        }
        // Runs after the try block, so a failed build replaces any factory set earlier with null.
        this.socketFactory = socketFactory;
    }

    /**
     * 创建安全连接的过程，用于socket的连接
     */
    public Socket createSSLSocket(String host, int port) {
        // A null factory means no setter ran or the last build failed; callers must handle a null
        // socket.
        if (null != socketFactory) {
            /**
             * 如果连接的时候socketFactory不是null的话，使用业务模块给出的SSLSocketFactory。
             **/
            try {
                logger.info("Creating Socket from business module Factory implemention");
                return socketFactory.createSocket(host, port);
            } catch (UnknownHostException e) {
                logger.error("Not able to connect to Host: {} Port:{}", host, port, e);
            } catch (IOException e) {
                // Unlike the host error this logs no stack trace; both cases fall through to the
                // failure log and return null.
                logger.error("IOError: Host {} Port :{}", host, port);
            }
            logger.error("Creating Socket from business module Factory implemention Failed");
            return null;
        } else {
            logger.error("SocketFactory is NULL.");
            return null;
        }
    }
}
