/*
 * Starts an embedded Jetty HTTPS server bound to the loopback address on the process's local port
 * and registers a MrbIRReceiverServlet under a path built from the process ID. The server and its
 * servlet context live in static fields that setStaticValues replaces each time it runs, and a
 * shutdown hook added at the end of init stops the server. TLS settings are loaded from option.xml
 * under the SSL root's internal directory, limited to TLSv1.2, high-strength ciphers and required
 * client certificates. Any failure during setup is logged and init returns without rethrowing.
 */
package com.huawei.communicate.impl.core;

import com.huawei.communicate.core.ssl.Configurator;
import com.huawei.communicate.core.ssl.Context;
import com.huawei.communicate.core.ssl.util.CipherMapping;
import com.huawei.wrap.WrapUtil;

import javax.net.ssl.SSLContext;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * recv messages from IR Service.
 *
 */
public class MrbIRWebService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MrbIRWebService.class);

    /**
     * Shared by init, setStaticValues and the shutdown hook; both stay null until setStaticValues
     * runs.
     */
    private static ServletContextHandler context = null;
    private static Server server = null;

    public void init(int procID, int procHandle) {

        try {

            QueuedThreadPool threadPool = new QueuedThreadPool();
            threadPool.setMinThreads(4);
            threadPool.setMaxThreads(100);
            // Must run before the connector is built, since the connector takes the static server
            // created here.
            setStaticValues(threadPool);

            HttpConfiguration httpConfig = new HttpConfiguration();
            httpConfig.setSendServerVersion(false);
            httpConfig.setSecureScheme("https");
            // 60000 ms, so a connection that stays idle for one minute is closed.
            int idleTimeout = 60000;
            httpConfig.setIdleTimeout(idleTimeout);

            MrbIRWebConnector connector = new MrbIRWebConnector(server, createSslContextFactory(), httpConfig);

            // Loopback only, so clients on other hosts cannot connect.
            connector.setHost("127.0.0.1");
            connector.setPort(WrapUtil.getProcessLocalPort());
            // Up to 30 pending connections wait in the accept backlog.
            connector.setAcceptQueueSize(30);
            server.addConnector(connector);

            server.start();

            String webUrl = "/rest/mrb/v1/" + procID + "/*";
            LOGGER.warn("register url handle: {}", webUrl);
            // The servlet is added after server.start, and the context is then started explicitly.
            context.addServlet(new ServletHolder(new MrbIRReceiverServlet()), webUrl);
            context.start();

            // stop the web server on process exit
            Runtime.getRuntime().addShutdownHook(
                    new Thread(() -> {
                        LOGGER.warn("MrbIRWebService: in shutdowHook, process will exit");

                        if (null != server) {
                            try {
                                server.stop();
                            } catch (Exception e) {
                                LOGGER.warn("MrbIRWebService: Stop web server exception:", e);
                            }
                        }
                    }));
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    private static void setStaticValues(QueuedThreadPool threadPool) {
        server = new Server(threadPool);
        context = new ServletContextHandler();
        server.setHandler(context);
    }

    /**
     * Reads the TLS configuration, narrows it to TLSv1.2 with mutual authentication, and wraps the
     * resulting SSLContext in a Jetty server factory; any failure propagates to init.
     */
    private static SslContextFactory createSslContextFactory() throws Exception {
        String internalPath = WrapUtil.getSSLRoot() + "/internal";

        Configurator configurator = new Configurator(internalPath, "option.xml");
        Context context = new Context();
        context.init(configurator);
        // The DH key size property is set from the loaded configuration before the SSLContext is
        // created.
        System.setProperty("jdk.tls.ephemeralDHKeySize", context.getEnabledDHLen());
        context.setAuthPeer(true);
        context.setEnabledProtocolVersion("TLSv1.2");
        context.setEnabledCipherSuites(CipherMapping.getCipherList("high"));

        SSLContext sslcontext = null;
        sslcontext = context.createSSLContext();

        SslContextFactory sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setRenegotiationAllowed(false);

        sslContextFactory.setSslContext(sslcontext);
        sslContextFactory.setNeedClientAuth(true);
        // Only the cipher suites enabled in the configured context are offered.
        sslContextFactory.setIncludeCipherSuites(context.getEnabledCipherSuites());
        sslContextFactory.setProtocol("TLSv1.2");
        // Excluding the older protocol names keeps them from being negotiated even if the supplied
        // SSLContext supports them.
        sslContextFactory.setExcludeProtocols("SSLv3", "SSLv23", "TLSv1", "TLSv1.1");
        return sslContextFactory;
    }
}
