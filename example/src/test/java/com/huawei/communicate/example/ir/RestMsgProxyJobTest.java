/*
 * Starts node B with the restproxy argument and node A without it, then has A send a sync echo
 * request to B. The reply line and B's log show that B's own servlet delivered the message.
 */
package com.huawei.communicate.example.ir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.example.TlsMaterial;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * A process that hosts its own servlet (the library's is off) hands each posted message to
 * RestMsgProxy.recvMrbMessage, which delivers it as the library's servlet does.
 */
@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD)
class RestMsgProxyJobTest {

    @Test
    void postedMessageIsDelivered(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
        TlsMaterial tls = TlsMaterial.create(dir.resolve("ssl"));
        int portA = IrProcess.freePort();
        int portB = IrProcess.freePort();
        // B posts to A over HTTPS, where A's library servlet listens. A posts to B over plain
        // HTTP, because B's own Jetty connector has no TLS. Try-with-resources closes A first,
        // then B.
        try (IrProcess b = IrProcess.start(dir.resolve("b"), tls, 1602, portB, "https://127.0.0.1:" + portA, "",
                null, "restproxy");
                IrProcess a = IrProcess.start(dir.resolve("a"), tls, 1601, portA, "http://127.0.0.1:" + portB, "",
                        null)) {
            assertEquals("rc=0 from=1602 type=7 text=echo via app servlet", a.ask("call 1602 10000 via app servlet"));
            // The absence of this log line shows the library never registered its own servlet in
            // B.
            assertFalse(b.log().contains("register url handle"), "the library's servlet must be off");
            assertTrue(b.log().contains("receive from IR to me /rest/mrb/v1/1602/"));
        }
    }
}
