/*
 * Runs two node pairs that share one TLS material but have separate homes. The first pair gets
 * talc.cfg "talcmon_enable=1", the second gets no talc.cfg. After one echo call, the first pair's
 * talc files must hold matching client and server spans. The second pair's log directories must
 * have no talcmon directory.
 */
package com.huawei.communicate.example.ir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.communicate.example.TlsMaterial;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** Call tracking writes client and server spans to the talc files when talc.cfg enables it. */
@Timeout(value = 90, threadMode = ThreadMode.SEPARATE_THREAD)
class TalcJobTest {

    /**
     * The reply line both pairs must print: rc 0, sender 1602, msgType 7, and "echo " plus the
     * sent text.
     */
    private static final String ECHO = "rc=0 from=1602 type=7 text=echo traced";

    @Test
    void spansWrittenOnlyWhenEnabled(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
        TlsMaterial tls = TlsMaterial.create(dir.resolve("ssl"));
        try (IrProcess.Pair p = IrProcess.startPair(dir.resolve("on"), tls, "", "talcmon_enable=1")) {
            assertEquals(ECHO, p.a().ask("call 1602 10000 traced"));
            // The instance names match PROCESS_INSTANCE_ID, which IrProcess sets to "ir-" plus the
            // procID, and they are part of the talc file name.
            JsonNode client = firstSpan(p.a(), "ir-1601");
            JsonNode server = firstSpan(p.b(), "ir-1602");
            // The client span records cs then cr, and the server span records sr then ss.
            assertEquals("cs", client.at("/annotations/0/value").asText());
            assertEquals("cr", client.at("/annotations/1/value").asText());
            assertEquals("sr", server.at("/annotations/0/value").asText());
            assertEquals("ss", server.at("/annotations/1/value").asText());
            // An equal traceId shows that the server span continues the trace the client started.
            assertEquals(client.get("traceId").asText(), server.get("traceId").asText());
        }

        try (IrProcess.Pair p = IrProcess.startPair(dir.resolve("off"), tls, "", null)) {
            assertEquals(ECHO, p.a().ask("call 1602 10000 traced"));
            Thread.sleep(2000); // spans are written in batches about once a second
            // With no talc.cfg, the talcmon directory is never created under either node's log
            // directory.
            assertFalse(Files.exists(p.a().logDir().resolve("talcmon")));
            assertFalse(Files.exists(p.b().logDir().resolve("talcmon")));
        }
    }

    /** Waits for the node's talc file and returns its first span. */
    private static JsonNode firstSpan(IrProcess node, String instance) throws IOException, InterruptedException {
        // For node A this is log/talcmon/MRB/irjob_ir-1601_mrb_talc.dat.
        Path file = node.logDir().resolve("talcmon/MRB/" + IrProcess.APP_NAME + "_" + instance + "_mrb_talc.dat");
        // Polls up to 100 times at 100 ms, about 10 seconds, because the file may be missing or
        // still empty until a batch is written.
        for (int i = 0; i < 100; i++) {
            List<String> lines = Files.exists(file) ? Files.readAllLines(file) : List.of();
            if (!lines.isEmpty()) {
                // Only the first line is parsed; each line holds one JSON span.
                return new ObjectMapper().readTree(lines.get(0));
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no span in " + file);
    }
}
