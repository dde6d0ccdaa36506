package com.huawei.communicate.example.ir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.example.TlsMaterial;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** Two processes in IR mode exchange a sync request and its reply through the servlet. */
@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD)
class IrSyncJobTest {

    @Test
    void requestAndReplyOverHttp(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
        try (IrProcess.Pair p = IrProcess.startPair(dir, TlsMaterial.create(dir.resolve("ssl")), "", null)) {
            assertEquals("rc=0 from=1602 type=7 text=echo hi", p.a().ask("call 1602 10000 hi"));
            assertTrue(p.b().log().contains("receive from IR to me /rest/mrb/v1/1602/"));

            // nobody serves procID 1699: the POST is refused (405), the sender gets a dispatch failure
            assertEquals("rc=-5 from=-1 type=-1 text=", p.a().ask("call 1699 3000 nobody"));
        }
    }
}
