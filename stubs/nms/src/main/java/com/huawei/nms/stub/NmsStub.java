/* Stand-in for the NMS server side (MDP router and its parts), written for this project; not the real server. */
package com.huawei.nms.stub;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the NMS server side (the MDP router that the processes of the network-management
 * system talk through), for tests and the README's example. It is NOT the real server: it does
 * only what the communicate library needs.
 * <p>
 * Parts, each started on its own loopback port and stopped by {@link #close()}:
 * <ul>
 * <li>{@link MdpRouter}: registration (msgType 3/17), handshake (16 -> 5), routing by
 * (receiverProcID, receiverProcHandle), dispatch-failure reply (27, errCode 3);</li>
 * <li>{@link Socks5Relay}: a SOCKS5 relay (no authentication, IPv4 CONNECT);</li>
 * <li>a TLS port of the same router ({@link #startTls}), with a server key store the run gives;</li>
 * <li>{@link SettingsService}: the platform's settings service (HTTP), answering from a data file;</li>
 * <li>{@link McStub}: the management-centre process (procID 3001), a client of this router that
 * answers address queries (and the RSA key request) from a JSON data file;</li>
 * <li>{@link SecurityStub}: the security process (procID 52), a client of this router that answers
 * token and admin-group checks from a JSON data file, and {@link SessionService}, the cloud session
 * service (HTTP) answering from the same file.</li>
 * </ul>
 * <p>
 * Command: {@code NmsStub <mdpPort> [<socksPort>] [--tls <port> <keyStore> <password>]
 * [--settings <port> <dataFile>] [--mc <dataFile>] [--security <sessionPort> <dataFile>]}; port 0 takes
 * a free port, socksPort -1 starts no relay, sessionPort -1 no session service. Logs to stdout.
 */
public final class NmsStub implements AutoCloseable {

    private final Consumer<String> log;

    private final List<AutoCloseable> parts = new ArrayList<>();

    private MdpRouter router;

    private Socks5Relay socks;

    private ServerSocket tlsServer;

    private SettingsService settings;

    private McStub mc;

    private SessionService sessions;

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

    /**
     * Opens a TLS port of the router on the loopback address: the server key pair is the key entry of
     * keyStore (PKCS12 or JKS). If the store also holds trusted certificate entries, the port asks
     * clients for a certificate (optional) and checks it against them.
     *
     * @param tlsPort port, 0 for a free one
     * @param keyStore the server key store
     * @param password password of the store and of its key
     * @return this stand-in
     */
    public NmsStub startTls(int tlsPort, Path keyStore, char[] password)
            throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(keyStore.toFile(), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        for (String alias : Collections.list(ks.aliases())) {
            Certificate cert = ks.isCertificateEntry(alias) ? ks.getCertificate(alias) : null;
            if (cert != null) {
                trusted.setCertificateEntry(alias, cert);
            }
        }
        TrustManager[] tms = null;
        if (trusted.size() > 0) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            tms = tmf.getTrustManagers();
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tms, null);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.setWantClientAuth(tms != null);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tlsPort));
        tlsServer = server;
        router.listen(server);
        String client = tms == null ? "not asked" : "asked, checked against " + trusted.size() + " trusted certificate(s)";
        log.accept("TLS port " + server.getLocalPort() + ": key store " + keyStore + ", client certificate " + client);
        return this;
    }

    /**
     * Starts the stand-in settings service on the loopback address.
     *
     * @param port port, 0 for a free one
     * @param dataFile the settings (see {@link SettingsService})
     * @return this stand-in
     */
    public NmsStub startSettings(int port, Path dataFile) throws IOException {
        settings = add(new SettingsService(port, dataFile, log));
        return this;
    }

    /**
     * Starts the stand-in MC (procID 3001): it registers at this router and answers from dataFile.
     *
     * @param dataFile the MC data (e.g. stubs/nms/mc-data.json)
     * @return this stand-in
     */
    public NmsStub startMc(Path dataFile) throws IOException {
        mc = add(McStub.start(InetAddress.getLoopbackAddress().getHostAddress(), mdpPort(), dataFile, log));
        return this;
    }

    /**
     * Starts the stand-in security process (procID 52): it registers at this router and answers from
     * dataFile; and, unless sessionPort is -1, the session service on the loopback address, answering
     * from the same file.
     *
     * @param sessionPort port of the session service, 0 for a free one, -1 for none
     * @param dataFile the users and tokens (e.g. stubs/nms/security-data.json)
     * @return this stand-in
     */
    public NmsStub startSecurity(int sessionPort, Path dataFile) throws IOException {
        add(SecurityStub.start(InetAddress.getLoopbackAddress().getHostAddress(), mdpPort(), dataFile, log));
        if (sessionPort >= 0) {
            sessions = add(new SessionService(sessionPort, dataFile, log));
        }
        return this;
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

    /** The TLS port of the router, or -1 if none was opened. */
    public int tlsPort() {
        return tlsServer == null ? -1 : tlsServer.getLocalPort();
    }

    /** The settings service's port, or -1 if it was not started. */
    public int settingsPort() {
        return settings == null ? -1 : settings.port();
    }

    /** The session service's port, or -1 if it was not started. */
    public int sessionPort() {
        return sessions == null ? -1 : sessions.port();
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
        List<String> rest = new ArrayList<>(List.of(args));
        String[] tls = option(rest, "--tls", 3);
        String[] settingsArgs = option(rest, "--settings", 2);
        String[] mcArgs = option(rest, "--mc", 1);
        String[] secArgs = option(rest, "--security", 2);
        if (tls == null && rest.contains("--tls") || settingsArgs == null && rest.contains("--settings")
                || mcArgs == null && rest.contains("--mc") || secArgs == null && rest.contains("--security")
                || rest.size() < 1 || rest.size() > 2) {
            System.err.println("usage: NmsStub <mdpPort> [<socksPort>] [--tls <port> <keyStore> <password>]"
                    + " [--settings <port> <dataFile>] [--mc <dataFile>] [--security <sessionPort> <dataFile>]");
            System.exit(2);
        }
        NmsStub stub = start(Integer.parseInt(rest.get(0)), rest.size() > 1 ? Integer.parseInt(rest.get(1)) : -1);
        try {
            if (tls != null) {
                stub.startTls(Integer.parseInt(tls[0]), Path.of(tls[1]), tls[2].toCharArray());
            }
            if (settingsArgs != null) {
                stub.startSettings(Integer.parseInt(settingsArgs[0]), Path.of(settingsArgs[1]));
            }
            if (mcArgs != null) {
                stub.startMc(Path.of(mcArgs[0]));
            }
            if (secArgs != null) {
                stub.startSecurity(Integer.parseInt(secArgs[0]), Path.of(secArgs[1]));
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            stub.close();
            throw e;
        }
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stub.close();
            stopped.countDown();
        }, "nms-stub-shutdown"));
        stub.log.accept("stand-in MDP router on " + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + stub.mdpPort() + (stub.socks == null ? "" : ", SOCKS5 relay on port " + stub.socksPort())
                + (stub.tlsServer == null ? "" : ", TLS on port " + stub.tlsPort())
                + (stub.settings == null ? "" : ", settings service on port " + stub.settingsPort())
                + (stub.mc == null ? "" : ", MC (procID " + McStub.MC_PROC_ID + ") from " + mcArgs[0])
                + (secArgs == null ? "" : ", security (procID " + SecurityStub.SECURITY_PROC_ID + ") from "
                        + secArgs[1])
                + (stub.sessions == null ? "" : ", session service on port " + stub.sessionPort())
                + "; stop with Ctrl-C");
        stopped.await();
    }

    /** Removes "name v1 .. vn" from args and returns the n values; null if name is absent or lacks values. */
    private static String[] option(List<String> args, String name, int n) {
        int i = args.indexOf(name);
        if (i < 0 || i + n >= args.size()) {
            return null;
        }
        String[] values = args.subList(i + 1, i + 1 + n).toArray(new String[0]);
        args.subList(i, i + 1 + n).clear();
        return values;
    }
}
