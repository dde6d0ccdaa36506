/* Stand-in for the platform's settings service, written for this project; not the real service. */
package com.huawei.nms.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Stand-in for the platform's settings service (part of {@link NmsStub}); it is NOT the real service.
 * It does what the communicate library's TLS options ({@code impl.core.ssl.Option}) need: an HTTP
 * GET of {@code /rest/settingservice/params<key>} is answered with status 200 and the JSON object
 * {@code {"<key>": "<value>"}}, e.g. {@code GET /rest/settingservice/params/imap/common/ssl_option/global/version}
 * gives {@code {"/imap/common/ssl_option/global/version": "TLSv1.3"}}. A key that the data file does
 * not hold is answered with 404 and {@code {}}, an unreadable data file with 500, other methods with 405.
 * <p>
 * The values come from the data file, a Java properties file whose keys are the setting paths:
 * <pre>
 * /imap/common/ssl_option/global/version=TLSv1.3
 * /imap/common/ssl_option/global/enableAuthPeer=true
 * </pre>
 * The file is read at every request, so edits take effect at once. Serves the loopback address only.
 */
public final class SettingsService implements AutoCloseable {

    /** Path prefix of the settings; the rest of the request path is the key. */
    public static final String PREFIX = "/rest/settingservice/params";

    private final HttpServer server;

    private final Path dataFile;

    private final Consumer<String> log;

    private final ObjectMapper json = new ObjectMapper();

    /**
     * Starts the service.
     *
     * @param port port, 0 for a free one
     * @param dataFile the settings file (read at every request)
     * @param log where every log line goes
     */
    public SettingsService(int port, Path dataFile, Consumer<String> log) throws IOException {
        this.dataFile = dataFile;
        this.log = log;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
        log.accept("settings service on port " + port() + ", values from " + dataFile);
    }

    /** The listening port. */
    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String key = exchange.getRequestURI().getPath().substring(PREFIX.length());
            int status;
            Map<String, String> body = Collections.emptyMap();
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                String value = null;
                try {
                    value = load().getProperty(key);
                    status = value == null ? 404 : 200;
                } catch (IOException e) {
                    log.accept("cannot read " + dataFile + ": " + e);
                    status = 500;
                }
                if (value != null) {
                    body = Collections.singletonMap(key, value.trim());
                }
            }
            byte[] out = json.writeValueAsBytes(body);
            log.accept("SETTINGS " + exchange.getRequestMethod() + " " + key + " -> " + status + " "
                    + new String(out, StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private Properties load() throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    /** Stops the service. */
    @Override
    public void close() {
        server.stop(0);
        log.accept("settings service stopped");
    }

    @Override
    public String toString() {
        return "settings service on port " + port();
    }
}
