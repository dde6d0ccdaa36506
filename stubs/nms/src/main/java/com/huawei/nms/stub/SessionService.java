/* Stand-in for the CloudSOP session service, written for this project; not the real service. */
package com.huawei.nms.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.nms.stub.SecurityData.Role;
import com.huawei.nms.stub.SecurityData.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Stand-in for the CloudSOP session service (part of {@link NmsStub}); it is NOT the real service.
 * It does what the communicate library's TokenUtilComm needs in the cloud ({@code wrap.cloudSOP=true}):
 * {@code GET /i/unisess/v1/sessions/self} with header {@code X-Uni-Session-Id: <token>} is answered
 * with status 200 and the session of that token, from the same data file as {@link SecurityStub}
 * (re-read at every request):
 * <pre>
 * {"userId": "1", "userName": "admin", "type": "local", "terminal": "127.0.0.1",
 *  "roles": "[{\"id\":\"1\",\"name\":\"Administrators\"}]"}
 * </pre>
 * (userId, the role ids and roles itself are texts: TokenUtilComm reads them with textValue()). A
 * token that is not logged in gets 200 and {@code {}}, which TokenUtilComm takes for an invalid
 * token; an unreadable data file gets 500, other methods 405. Serves the loopback address only.
 */
public final class SessionService implements AutoCloseable {

    /** The session path, below the IR base URL. */
    public static final String PATH = "/i/unisess/v1/sessions/self";

    private final HttpServer server;

    private final Path dataFile;

    private final Consumer<String> log;

    private final ObjectMapper json = new ObjectMapper();

    /**
     * Starts the service.
     *
     * @param port port, 0 for a free one
     * @param dataFile the users and tokens (see {@link SecurityData})
     * @param log where every log line goes
     */
    public SessionService(int port, Path dataFile, Consumer<String> log) throws IOException {
        this.dataFile = dataFile;
        this.log = log;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
        log.accept("session service on port " + port() + ", sessions from " + dataFile);
    }

    /** The listening port. */
    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String token = exchange.getRequestHeaders().getFirst("X-Uni-Session-Id");
            ObjectNode body = json.createObjectNode();
            int status = 200;
            if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
                status = 405;
            } else {
                try {
                    Session s = token == null ? null : SecurityData.load(dataFile).sessions.get(token);
                    if (s != null) {
                        ArrayNode roles = json.createArrayNode();
                        for (Role r : s.user().roles()) {
                            roles.addObject().put("id", String.valueOf(r.id())).put("name", r.name());
                        }
                        body.put("userId", String.valueOf(s.user().userId()))
                                .put("userName", s.user().userName())
                                .put("type", s.user().type())
                                .put("terminal", s.terminal())
                                .put("roles", json.writeValueAsString(roles));
                    }
                } catch (IOException e) {
                    log.accept("cannot read " + dataFile + ": " + e);
                    status = 500;
                }
            }
            byte[] out = json.writeValueAsBytes(body);
            log.accept("SESSION " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> "
                    + status + " " + (body.isEmpty() ? "{} (no such session)" : "session of " + body.get("userName")));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
    }

    /** Stops the service. */
    @Override
    public void close() {
        server.stop(0);
        log.accept("session service stopped");
    }

    @Override
    public String toString() {
        return "session service on port " + port();
    }
}
