package com.huawei.communicate.example.ir;

import com.huawei.communicate.example.TlsMaterial;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An {@link IrNode} in a JVM of its own, driven through its stdin and stdout; its log (stderr, level
 * INFO) goes to {@code <home>/node.log}. Its {@code imap.cfg} and {@code talc.cfg} are in {@code <home>/conf},
 * its log directory ({@code wrap.appLogDir}) is {@code <home>/log}.
 */
final class IrProcess implements AutoCloseable {

    /** Name of the application, the talc file's prefix. */
    static final String APP_NAME = "irjob";

    private final Process process;

    private final BufferedReader out;

    private final PrintWriter in;

    private final Path home;

    private IrProcess(Process process, Path home) {
        this.process = process;
        this.home = home;
        this.out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        this.in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
    }

    /**
     * Starts two nodes, A (procID 1601) and B (1602), each sending to the other's servlet.
     *
     * @param dir working directory
     * @param tls key material of both
     * @param imapExtra imap.cfg lines besides UseMDP=false, or ""
     * @param talcCfg talc.cfg text, or null for none
     * @return the pair, A first
     */
    static Pair startPair(Path dir, TlsMaterial tls, String imapExtra, String talcCfg) throws IOException {
        int portA = freePort();
        int portB = freePort();
        IrProcess a = launch(dir.resolve("a"), tls, 1601, portA, "https://127.0.0.1:" + portB, imapExtra, talcCfg);
        IrProcess b = launch(dir.resolve("b"), tls, 1602, portB, "https://127.0.0.1:" + portA, imapExtra, talcCfg);
        Pair pair = new Pair(a, b);
        try {
            a.awaitReady();
            b.awaitReady();
        } catch (IOException | RuntimeException e) {
            pair.close();
            throw e;
        }
        return pair;
    }

    /**
     * Starts a node and waits until it is connected.
     *
     * @param home its directory (created)
     * @param tls key material ({@code wrap.sslRoot}, {@code wrap.workingKey})
     * @param procID its procID; {@code PROCESS_INSTANCE_ID} is "ir-" + procID
     * @param localPort its servlet port ({@code wrap.processLocalPort})
     * @param irBaseUrl where it sends ({@code wrap.irBaseUrl})
     * @param imapExtra imap.cfg lines besides UseMDP=false, or ""
     * @param talcCfg talc.cfg text, or null for none
     * @param args more {@link IrNode} arguments
     * @return the running node
     */
    static IrProcess start(Path home, TlsMaterial tls, int procID, int localPort, String irBaseUrl,
            String imapExtra, String talcCfg, String... args) throws IOException {
        IrProcess node = launch(home, tls, procID, localPort, irBaseUrl, imapExtra, talcCfg, args);
        try {
            node.awaitReady();
        } catch (IOException | RuntimeException e) {
            node.close();
            throw e;
        }
        return node;
    }

    private static IrProcess launch(Path home, TlsMaterial tls, int procID, int localPort, String irBaseUrl,
            String imapExtra, String talcCfg, String... args) throws IOException {
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/imap.cfg"), "UseMDP=false\n" + imapExtra + "\n");
        if (talcCfg != null) {
            Files.writeString(home.resolve("conf/talc.cfg"), talcCfg + "\n");
        }
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.base/sun.net.util=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"),
                "-Dwrap.imapConfigDir=" + home.resolve("conf"),
                "-Dwrap.sslRoot=" + tls.root(),
                "-Dwrap.workingKey=" + tls.workingKey(),
                "-Dwrap.irBaseUrl=" + irBaseUrl,
                "-Dwrap.processLocalPort=" + localPort,
                "-Dwrap.appLogDir=" + home.resolve("log"),
                "-Dwrap.processName=node" + procID,
                "-Dorg.slf4j.simpleLogger.defaultLogLevel=info",
                IrNode.class.getName(), String.valueOf(procID)));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(home.resolve("node.log").toFile());
        pb.environment().put("PROCESS_INSTANCE_ID", "ir-" + procID);
        pb.environment().put("APP_NAME", APP_NAME);
        return new IrProcess(pb.start(), home);
    }

    private void awaitReady() throws IOException {
        String ready = out.readLine();
        if (ready == null || !ready.startsWith("ready")) {
            throw new IllegalStateException("node did not start: " + ready + "\n" + log());
        }
    }

    /**
     * Runs one command and returns its answer line.
     *
     * @param command e.g. "call 1602 3000 hi"
     * @return the answer, or null if the node ended
     */
    String ask(String command) throws IOException {
        in.println(command);
        return out.readLine();
    }

    /** The log directory of the node ({@code wrap.appLogDir}). */
    Path logDir() {
        return home.resolve("log");
    }

    /** What the node has logged so far. */
    String log() {
        try {
            return Files.readString(home.resolve("node.log"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        in.println("quit");
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Two nodes, closed together. */
    record Pair(IrProcess a, IrProcess b) implements AutoCloseable {
        @Override
        public void close() {
            a.close();
            b.close();
        }
    }
}
