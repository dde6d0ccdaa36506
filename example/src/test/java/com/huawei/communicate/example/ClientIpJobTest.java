package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.impl.util.ClientIPMgr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * ClientIPMgr lists the IPs of the NMS web/server nodes of
 * {@code $IPMC_ROOT/etc/sysconf/nodelists.json}. ClientIPMgr reads IPMC_ROOT from the environment
 * once, so the list is asked for in a process of its own ({@link #main}) started with IPMC_ROOT set
 * to the test's directory.
 */
@Timeout(60)
class ClientIpJobTest {

    private static final String MARK = "client IPs: ";

    @Test
    void listsTheNmsNodesIps(@TempDir Path dir) throws Exception {
        Path sysconf = Files.createDirectories(dir.resolve("etc").resolve("sysconf"));
        // Only the NMSWebServer0 and NMS_Server1 nodes should count. DBServer0's IP must not
        // appear, and a node's IPs keep their file order.
        Files.writeString(sysconf.resolve("nodelists.json"), "{\"nodeList\": {"
                + "\"0\": {\"hostname\": \"NMSWebServer0\", \"IPAddresses\": [{\"IP\": \"192.168.10.11\"},"
                + " {\"IP\": \"10.1.1.11\"}]},"
                + "\"1\": {\"hostname\": \"NMS_Server1\", \"IPAddresses\": [{\"IP\": \"192.168.10.12\"}]},"
                + "\"2\": {\"hostname\": \"DBServer0\", \"IPAddresses\": [{\"IP\": \"192.168.10.20\"}]}}}");
        Path out = dir.resolve("out.txt");
        // The same java binary and class path as the test, so the child runs main below against
        // the same library.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ClientIpJobTest.class.getName());
        pb.environment().put("IPMC_ROOT", dir.toString());
        // stderr goes to the same file, so library logging shows up in the printout. Only the MARK
        // line is compared.
        pb.redirectErrorStream(true).redirectOutput(out.toFile());
        Process p = pb.start();
        try {
            assertTrue(p.waitFor(30, TimeUnit.SECONDS), "the process ends");
        } finally {
            // Runs even after a normal exit, so a hung child never outlives the test.
            p.destroyForcibly();
        }
        List<String> lines = Files.readAllLines(out);
        lines.forEach(l -> System.out.println("[client] " + l));
        assertEquals(List.of(MARK + "[192.168.10.11, 10.1.1.11, 192.168.10.12]"),
                lines.stream().filter(l -> l.startsWith(MARK)).toList());
    }

    /** The process whose environment holds IPMC_ROOT: prints the client IP list. */
    public static void main(String[] args) {
        System.out.println(MARK + ClientIPMgr.getInstance().getClientIPList());
        System.out.flush();
        // Exits explicitly so the child ends even if threads are left running.
        System.exit(0);
    }
}
