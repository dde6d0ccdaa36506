/*
 * Builds and holds one shared pooled Apache HttpClient for the process, with HTTPS sockets backed
 * by the SSLContext that initSSL prepares. initSSL should run before the first getHttpClient,
 * because the HTTPS socket factory takes sslContext only when the pool is created. getHttpClient
 * creates the pool, the client and a cleaner Timer on its first call and returns the same client
 * after that. shutdown cancels the timer, closes the client and the pool and nulls all three, so
 * the next getHttpClient builds a fresh set. Both methods are static synchronized on the class, so
 * creation and teardown never interleave.
 */
package com.huawei.communicate.core;

import com.huawei.communicate.core.ssl.Configurator;
import com.huawei.communicate.core.ssl.Context;
import com.huawei.communicate.core.ssl.util.CipherMapping;
import com.huawei.wrap.WrapUtil;

import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.ConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HeaderElement;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.message.BasicHeaderElementIterator;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.TimeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IRWebClientFactory{
	//连接空闲超时时间
	private static final long DEFAULT_TIMEOUT = 65000;
	//清理定时器间隔时间
	private static final long CLEAN_INTERVAL = 65000;
	/**
	 * Set by initSSL and read once, when the pool is built; assigning it later does not change an
	 * existing pool.
	 */
	private static SSLContext sslContext;
	private static PoolingHttpClientConnectionManager cm=null;
	private static Logger logger = LoggerFactory.getLogger(IRWebClientFactory.class);
	private static boolean isShutdown = false;
    private static CloseableHttpClient httpClient=null;
    private static volatile Timer cleanTimer = null;

	/**
	 * The pool field cm marks whether setup has run: while it is non-null, every call returns the
	 * cached client without rebuilding. Any exception during setup is logged and not rethrown to
	 * the caller.
	 */
	public static synchronized CloseableHttpClient getHttpClient(){
	    if (cm == null){
            try {
                logger.info("First time getHttpClient.");
                isShutdown = false;

                HostnameVerifier verfier = new HostnameVerifier() {

                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return StringUtils.isNotEmpty(hostname);
                    }

                };
                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, verfier);

                // Maps URI schemes to socket factories: https goes through the TLS factory above,
                // and http uses plain sockets.
                Registry<ConnectionSocketFactory> socketFactoryRegistry =
                        RegistryBuilder.<ConnectionSocketFactory> create().register("https", sslsf).
                                register("http", PlainConnectionSocketFactory.INSTANCE).build();

                cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);

                // Pool caps are 200 open connections overall and 20 per route, so one host can
                // hold at most a tenth of the pool.
                int maxTotal=200;
                cm.setMaxTotal(maxTotal);

                int defaultMaxPerRoute=20;
                cm.setDefaultMaxPerRoute(defaultMaxPerRoute);

                // Requests ignore cookies and do not follow redirects, so 3xx responses reach the
                // caller unchanged.
                RequestConfig globalConfig = RequestConfig.custom()
                        .setCookieSpec("ignoreCookies")
                        .setRedirectsEnabled(false)
                        .build();

                // Keep-alive time comes from the timeout parameter of the response's Keep-Alive
                // header, in seconds. For example, 'Keep-Alive: timeout=5' gives 5 × 1000 = 5000
                // ms. Without that parameter the connection is kept for 65000 ms. A non-numeric
                // timeout makes Long.parseLong throw.
                ConnectionKeepAliveStrategy kaStrategy = new ConnectionKeepAliveStrategy() {
                    @Override
                    public TimeValue getKeepAliveDuration(HttpResponse response, HttpContext context) {
                        BasicHeaderElementIterator it = new BasicHeaderElementIterator(
                                response.headerIterator("Keep-Alive"));
                        while (it.hasNext()) {
                            HeaderElement he = it.next();
                            String param = he.getName();
                            String value = he.getValue();
                            if (value != null && param.equalsIgnoreCase("timeout")) {
                                int oneSecond = 1000;
                                return TimeValue.ofMilliseconds(Long.parseLong(value)*oneSecond);
                            }
                        }
                        return TimeValue.ofMilliseconds(DEFAULT_TIMEOUT);
                    }

                };
                // With connection state disabled, pooled connections are not bound to a user
                // token, so any request may reuse any idle connection.
                HttpClientBuilder buildert = HttpClients.custom().setConnectionManager(cm)
                        .setKeepAliveStrategy(kaStrategy)
                        .disableConnectionState();

                httpClient = buildert.setDefaultRequestConfig(globalConfig).build();

                cleanTimer = new Timer();

                // A background sweep starts 65 s after creation and repeats every 65 s. It closes
                // connections past their keep-alive expiry, then those idle for more than 30 s. It
                // reads the static cm each time it runs.
                cleanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        logger.debug("clean expired connections");
                        cm.closeExpired();
                        int closeIdle = 30;
                        cm.closeIdle(TimeValue.ofSeconds(closeIdle));
                    }
                }, CLEAN_INTERVAL, CLEAN_INTERVAL);

                logger.warn("start cleanTimer (expired connections) for {}ms", CLEAN_INTERVAL);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

		return httpClient;
	}
	
	/**
	 * Closes the sweep timer first so it stops touching the pool, then the client, then the pool.
	 * The finally block clears the fields even if a close throws, so a later getHttpClient
	 * rebuilds from scratch.
	 */
	public synchronized static void shutdown(){
		try {
            if (cleanTimer != null) {
                cleanTimer.cancel();
            }
            if (httpClient != null) {
                httpClient.close();
            }
            if (cm != null) {
                cm.close();
            }
		} catch (Exception e) {
            logger.error(e.getMessage(), e);
		} finally {
		    cleanTimer = null;
            httpClient = null;
            cm = null;
			isShutdown = true;
		}

		logger.error("connections is shutdown. thread = " + Thread.currentThread().getName());
	}
	
	/**
	 * Builds the TLS context from the certificates under the internal directory of the SSL root.
	 * Peer authentication is on, only TLS 1.2 is enabled and the cipher list is the one named
	 * 'high'. Failures are only logged, which leaves sslContext as it was.
	 */
	public static void initSSL(){
		try {
			String cerPath = WrapUtil.getSSLRoot() + "/internal";//证书存放路径(包含目录名)
			 Configurator config = new Configurator(cerPath);    
			 
			 Context context = new Context();
			 context.init(config);
			 context.setAuthPeer(true);

			 context.setEnabledProtocolVersion("TLSv1.2");

			 context.setEnabledCipherSuites(CipherMapping.getCipherList("high"));   

			 sslContext = context.createSSLContext();
		} catch (Exception e) {
			logger.error("init ssl error!", e);
		}
	}

}
