package com.huawei.nms.stub;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * Stand-in for the NMS server side (the MDP router that the processes of the network-management
 * system talk through), for tests and the README's example. It is NOT the real server: it does
 * only what the communicate library needs (notes/core.md section 2.6).
 * <p>
 * Parts, each started on its own loopback port and stopped by {@link #close()}:
 * <ul>
 * <li>{@link MdpRouter}: registration (msgType 3/17), handshake (16 -> 5), routing by
 * (receiverProcID, receiverProcHandle), dispatch-failure reply (27, errCode 3);</li>
 * <li>{@link Socks5Relay}: a SOCKS5 relay (no authentication, IPv4 CONNECT).</li>
 * </ul>
 * Further parts (a TLS port of the router, an MC process, a settings service) are added to
 * {@link #parts} the same way.
 * <p>
 * Command: {@code NmsStub <mdpPort> [<socksPort>]}; port 0 takes a free port. Logs to stdout.
 */
public final class NmsStub implements AutoCloseable {

    private final Consumer<String> log;

    private final List<AutoCloseable> parts = new ArrayList<>();

    private MdpRouter router;

    private Socks5Relay socks;

    private NmsStub(Consumer<String> log) {
        this.log = log;
    }

    /**
     * Starts the router on mdpPort and, if socksPort is not negative, the SOCKS5 relay; logs to stdout.
     */
    public static NmsStub start(int mdpPort, int socksPort) throws IOException {
        return start(mdpPort, socksPort, stdout(System.out));
    }

    /**
     * Starts the router on mdpPort and, if socksPort is not negative, the SOCKS5 relay; port 0 takes
     * a free port. Every log line goes to log.
     */
    public static NmsStub start(int mdpPort, int socksPort, Consumer<String> log) throws IOException {
        NmsStub stub = new NmsStub(log);
        try {
            stub.router = stub.add(new MdpRouter(log));
            stub.router.listen(bind(mdpPort));
            if (socksPort >= 0) {
                stub.socks = stub.add(new Socks5Relay(bind(socksPort), log));
            }
        } catch (IOException | RuntimeException e) {
            stub.close();
            throw e;
        }
        return stub;
    }

    /** A server socket on the loopback address; the stand-in serves this machine only. */
    static ServerSocket bind(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    private <T extends AutoCloseable> T add(T part) {
        parts.add(part);
        return part;
    }

    public int mdpPort() {
        return router.port();
    }

    /** The SOCKS5 port, or -1 if no relay was started. */
    public int socksPort() {
        return socks == null ? -1 : socks.port();
    }

    /** Stops every part: closes the listening sockets and every connection. */
    @Override
    public void close() {
        for (int i = parts.size() - 1; i >= 0; i--) {
            try {
                parts.get(i).close();
            } catch (Exception e) {
                log.accept("error closing " + parts.get(i) + ": " + e);
            }
        }
        parts.clear();
    }

    static Consumer<String> stdout(PrintStream out) {
        return line -> out.println(LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " [nms-stub] " + line);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: NmsStub <mdpPort> [<socksPort>]");
            System.exit(2);
        }
        NmsStub stub = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : -1);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stub.close();
            stopped.countDown();
        }, "nms-stub-shutdown"));
        stub.log.accept("stand-in MDP router on " + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + stub.mdpPort() + (stub.socks == null ? "" : ", SOCKS5 relay on port " + stub.socksPort())
                + "; stop with Ctrl-C");
        stopped.await();
    }
}
