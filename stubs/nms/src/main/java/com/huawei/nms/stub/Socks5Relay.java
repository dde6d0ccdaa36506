/* Stand-in SOCKS5 proxy (a relay), written for this project; not a real proxy server. */
package com.huawei.nms.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in SOCKS5 relay (part of {@link NmsStub}), RFC 1928 as far as the communicate library uses
 * it: method "no authentication" only, command CONNECT to an IPv4 address only.
 */
public final class Socks5Relay implements AutoCloseable {

    private static final int VERSION = 5;

    private static final int NO_AUTH = 0;

    private static final int NO_ACCEPTABLE_METHOD = 0xFF;

    private static final int CONNECT = 1;

    private static final int ATYP_IPV4 = 1;

    private static final int REP_OK = 0;

    private static final int REP_REFUSED = 5;

    private static final int REP_CMD_NOT_SUPPORTED = 7;

    private static final int REP_ATYP_NOT_SUPPORTED = 8;

    private final ServerSocket server;

    private final Consumer<String> log;

    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    private volatile boolean closed;

    public Socks5Relay(ServerSocket server, Consumer<String> log) {
        this.server = server;
        this.log = log;
        Thread t = new Thread(this::accept, "nms-socks-accept-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!closed) {
            try {
                Socket client = server.accept();
                sockets.add(client);
                daemon(() -> serve(client), "nms-socks-" + client.getPort());
            } catch (IOException e) {
                if (!closed) {
                    log.accept("SOCKS5 accept failed: " + e);
                }
                return;
            }
        }
    }

    private void serve(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();

            // greeting: VER NMETHODS METHODS...
            int ver = in.readUnsignedByte();
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte m : methods) {
                noAuth |= m == NO_AUTH;
            }
            if (ver != VERSION || !noAuth) {
                out.write(new byte[] {VERSION, (byte) NO_ACCEPTABLE_METHOD});
                out.flush();
                log.accept("SOCKS5 refused: version " + ver + ", no 'no authentication' method");
                return;
            }
            out.write(new byte[] {VERSION, NO_AUTH});
            out.flush();

            // request: VER CMD RSV ATYP DST.ADDR DST.PORT
            byte[] req = new byte[4];
            in.readFully(req);
            // Only CONNECT to an IPv4 address is served in this stub, while a full SOCKS5 server
            // also handles BIND, UDP ASSOCIATE and domain-name or IPv6 addresses; the version byte
            // in req[0] is not checked here.
            if (req[1] != CONNECT || req[3] != ATYP_IPV4) {
                reply(out, req[1] != CONNECT ? REP_CMD_NOT_SUPPORTED : REP_ATYP_NOT_SUPPORTED);
                log.accept("SOCKS5 refused: command " + req[1] + ", address type " + req[3]);
                return;
            }
            byte[] addr = new byte[4];
            in.readFully(addr);
            int port = in.readUnsignedShort();
            InetAddress host = InetAddress.getByAddress(addr);
            try {
                target = new Socket(host, port);
            } catch (IOException e) {
                // Any failure to open the target gives reply code 5 (connection refused) in this
                // stub, where a full SOCKS5 server picks among codes such as general failure,
                // network unreachable or host unreachable.
                reply(out, REP_REFUSED);
                log.accept("SOCKS5 CONNECT " + host.getHostAddress() + ":" + port + " failed: " + e);
                return;
            }
            sockets.add(target);
            target.setTcpNoDelay(true);
            client.setTcpNoDelay(true);
            reply(out, REP_OK);
            log.accept("SOCKS5 tunnel client port " + client.getPort() + " -> " + host.getHostAddress() + ":" + port);

            Socket t = target;
            daemon(() -> pump(t, client), "nms-socks-down-" + client.getPort());
            pump(client, target);
            target = null; // the pumps close both sockets
        } catch (IOException e) {
            if (!closed) {
                log.accept("SOCKS5 client port " + client.getPort() + ": " + e);
            }
        } finally {
            if (target != null) {
                close(target);
            }
            close(client);
        }
    }

    private static void reply(OutputStream out, int rep) throws IOException {
        // VER REP RSV ATYP BND.ADDR(0.0.0.0) BND.PORT(0): one write, the client reads all 10 bytes at once
        byte[] r = new byte[10];
        r[0] = VERSION;
        r[1] = (byte) rep;
        r[3] = ATYP_IPV4;
        out.write(r);
        out.flush();
    }

    /** Copies from one socket to the other until EOF, then closes both. */
    private void pump(Socket from, Socket to) {
        byte[] buf = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        sockets.remove(s);
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Socket s : sockets) {
            close(s);
        }
        log.accept("SOCKS5 relay stopped");
    }
}
