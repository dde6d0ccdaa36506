/*
 * Starts a JDK HttpServer on a loopback port that echoes each request back as its body, then
 * checks that IRWebClient's get, post, put and delete return the status, headers and content that
 * server produced. The wrap.* system properties are set, IRWebClientFactory.initSSL is called, and
 * the same four calls run once per base URL. In the finally block the factory is shut down, the
 * saved properties are restored and the server is stopped.
 */
package com.huawei.communicate.example.ir;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.communicate.core.IRWebClient;
import com.huawei.communicate.core.IRWebClientFactory;
import com.huawei.communicate.core.IRWebResponse;
import com.huawei.communicate.example.TlsMaterial;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * IRWebClient get/post/put/delete against a local HTTP endpoint, both through the IR's REST
 * client (URLs under the IR base URL) and straight through httpclient5 (other URLs).
 */
@Timeout(30)
class IRWebClientJobTest {

    @Test
    void getPostPutDelete(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from the server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The body is "METHOD URI [request body] X-Test header". For GET /r/1?q=2 with no body
            // and X-Test t1 that is "GET /r/1?q=2 [] t1", the exact string check compares.
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " [" + body + "] "
                    + ex.getRequestHeaders().getFirst("X-Test")).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("X-Method", ex.getRequestMethod());
            // POST gets 201 and the other methods get 200, so the status alone shows which method
            // arrived.
            ex.sendResponseHeaders("POST".equals(ex.getRequestMethod()) ? 201 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // A clone of all system properties, restored in finally, so the wrap.* values set here do
        // not leak into other tests in the same JVM.
        Properties saved = (Properties) System.getProperties().clone();
        try {
            TlsMaterial tls = TlsMaterial.create(dir);
            int port = server.getAddress().getPort();
            System.setProperty("wrap.sslRoot", tls.root().toString());
            System.setProperty("wrap.workingKey", tls.workingKey());
            System.setProperty("wrap.irBaseUrl", "http://127.0.0.1:" + port);
            IRWebClientFactory.initSSL();
            Map<String, String> h = Map.of("X-Test", "t1");
            for (String base : new String[] {"http://127.0.0.1:" + port, "http://localhost:" + port}) {
                check(IRWebClient.get(base + "/r/1?q=2", h), 200, "GET", "GET /r/1?q=2 [] t1");
                check(IRWebClient.post(base + "/r", h, "{\"a\":1}"), 201, "POST", "POST /r [{\"a\":1}] t1");
                check(IRWebClient.put(base + "/r/1", h, "{\"a\":2}"), 200, "PUT", "PUT /r/1 [{\"a\":2}] t1");
                check(IRWebClient.delete(base + "/r/1", h), 200, "DELETE", "DELETE /r/1 [] t1");
            }
        } finally {
            IRWebClientFactory.shutdown();
            System.setProperties(saved);
            server.stop(0);
        }
    }

    private static void check(IRWebResponse rsp, int status, String method, String body) {
        assertEquals(status, rsp.getStatusLine().getStatusCode());
        // HTTP header names are case-insensitive, so X-Method is looked up in a case-insensitive
        // map whatever case the response used.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(rsp.getHeaders());
        assertEquals(method, headers.get("X-Method"));
        assertEquals(body, rsp.getContent());
    }
}
