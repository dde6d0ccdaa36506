package com.huawei.communicate.example;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommManager;
import com.huawei.communicate.core.CommService;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.info.ProcessInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the TLS job tests: key material made at run time in a temporary directory
 * ({@link TlsMaterial}), {@code imap.cfg} with {@code MDPUseSSL=true}, the {@code wrap.*} system
 * properties pointing at them (restored after each test), and the stand-in router's TLS port with
 * the CA-signed key pair as server key store. Processes configured with {@link #configureTls(int)}
 * connect to that port.
 * <p>
 * The library builds a process's socket factory once, when its CommManager is made (per
 * ProcessInfo, cached for the JVM), so every test uses ProcIDs of its own (18xx).
 */
@Timeout(120)
abstract class TlsJob extends StandInJob {

    /**
     * Every property this base may set, wrap.irBaseUrl included; each is saved before and restored
     * after a test.
     */
    private static final String[] PROPERTIES = {"wrap.sslRoot", "wrap.imapConfigDir", "wrap.workingKey",
        "wrap.irBaseUrl"};

    @TempDir
    Path tmp;

    protected TlsMaterial material;

    private final Map<String, String> saved = new HashMap<>();

    private final List<ProcessInfo> tried = new ArrayList<>();

    @BeforeEach
    void startTls() throws IOException, GeneralSecurityException {
        for (String name : PROPERTIES) {
            saved.put(name, System.getProperty(name));
        }
        // The material and imap.cfg must exist before the properties name them and before the stub
        // loads the peer store.
        material = TlsMaterial.create(tmp.resolve("ssl"));
        TlsJobFiles.writeImapCfg(tmp.resolve("conf"), true);
        System.setProperty("wrap.sslRoot", material.root().toString());
        System.setProperty("wrap.imapConfigDir", tmp.resolve("conf").toString());
        System.setProperty("wrap.workingKey", material.workingKey());
        // Port 0; the port in use is read back through stub.tlsPort().
        stub.startTls(0, material.peerStore(), TlsMaterial.PASSWORD.toCharArray());
    }

    @AfterEach
    void restoreProperties() {
        // Every ProcessInfo given to tryConnect is taken down here, also those whose connect
        // failed.
        for (ProcessInfo info : tried) {
            ConnectManager.removeService(info);
            CommManager.getInstance(info).stop();
        }
        saved.forEach((name, value) -> {
            // System.setProperty rejects a null value, so a property that was unset before is
            // cleared instead.
            if (value == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, value);
            }
        });
    }

    /** Starts the stand-in settings service answering from a data file and points wrap.irBaseUrl at it. */
    protected void startSettings(String version, boolean enableAuthPeer) throws IOException {
        Path data = tmp.resolve("settings.properties");
        TlsJobFiles.writeSettings(data, version, enableAuthPeer);
        stub.startSettings(0, data);
        System.setProperty("wrap.irBaseUrl", "http://127.0.0.1:" + stub.settingsPort());
    }

    /** Configures a process (handle 0) on the stand-in's TLS port and returns its ProcessInfo. */
    protected ProcessInfo configureTls(int procID) {
        return configure(procID, stub.tlsPort());
    }

    /** Configures a process (handle 0) on the given port of the stand-in. */
    protected ProcessInfo configure(int procID, int port) {
        Properties p = new Properties();
        p.setProperty("ProcID", String.valueOf(procID));
        p.setProperty("ProcHandle", "0");
        p.setProperty("MDPIP", "127.0.0.1");
        p.setProperty("MDPPort", String.valueOf(port));
        Configuration.getInstance().configure(p);
        // The casts keep only the low 16 bits of procID, which 18xx IDs fit; handle 0 matches
        // ProcHandle above.
        return new ProcessInfo((char) procID, (char) 0, null);
    }

    /** Connects a process to the TLS port; fails the test if it does not connect. */
    protected CommHandle connectTls(int procID) {
        return connect(configureTls(procID));
    }

    /** What a call returned and what the library logged (slf4j-simple writes to System.err) meanwhile. */
    record Logged<T>(T value, String log) {
    }

    /**
     * Runs call with System.err captured; prints the ERROR and exception lines of the capture (no stack
     * traces; digits shown as #, each distinct line once with its count) to stdout.
     */
    protected static <T> Logged<T> captureLog(Supplier<T> call) {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true, StandardCharsets.UTF_8));
        T value;
        try {
            value = call.get();
        } finally {
            // Restored in finally, so a throwing call does not leave System.err redirected for
            // later tests.
            System.setErr(err);
        }
        String log = buf.toString(StandardCharsets.UTF_8);
        Map<String, Long> lines = new LinkedHashMap<>();
        // Digits become #, so lines that differ only in a port or ID merge: refusals on ports
        // 40101 and 40102 print once with "x2". The returned log is unaltered.
        log.lines().filter(l -> l.contains(" ERROR ") || l.startsWith("javax.net.ssl") || l.startsWith("Caused by"))
                .map(l -> l.replaceAll("\\d+", "#")).forEach(l -> lines.merge(l, 1L, Long::sum));
        lines.forEach((l, n) -> System.out.println("[captured x" + n + "] " + l));
        return new Logged<>(value, log);
    }

    /** Connects a configured process and returns what ConnectManager gives (null when it fails). */
    protected CommService tryConnect(ProcessInfo info) {
        // Recorded before connecting, so a connect that throws or returns null is still cleaned
        // up.
        tried.add(info);
        return ConnectManager.connect(info);
    }
}
