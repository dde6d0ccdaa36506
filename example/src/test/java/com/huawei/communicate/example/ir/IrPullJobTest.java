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

/** A message larger than iIRClientRequestBodySize goes by the pull model and arrives whole. */
@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD)
class IrPullJobTest {

    @Test
    void largeMessageIsPulled(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
        try (IrProcess.Pair p = IrProcess.startPair(dir, TlsMaterial.create(dir.resolve("ssl")),
                "iIRClientRequestBodySize=4096", null)) {
            // 100000 characters out, "echo " + the same back: both ways over DONE_MSG + GET_RESULT
            assertEquals("rc=0 len=100005 whole=true", p.a().ask("big 1602 10000 100000"));
            assertTrue(p.b().log().contains("recv msgType DONE_MSG"));
            assertTrue(p.a().log().contains("recv msgType GET_RESULT"));
        }
    }
}
