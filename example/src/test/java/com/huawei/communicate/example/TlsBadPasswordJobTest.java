package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.core.CommService;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Job 8: the key store passwords in certificateConfig.xml do not decrypt under the working key. The
 * TLS setup fails with a logged error and the connect ends at once (ConnectManager gives null)
 * instead of retrying the socket for RETRY_COUNT seconds.
 */
class TlsBadPasswordJobTest extends TlsJob {

    @Test
    void passwordNotDecryptingFailsTheSetupAndEndsTheConnect() {
        // The passwords were encrypted under material.workingKey(); the process gets another key.
        System.setProperty("wrap.workingKey", Base64.getEncoder().encodeToString(new byte[16]));

        long start = System.nanoTime();
        Logged<CommService> connect = captureLog(() -> tryConnect(configureTls(1841)));
        long ms = (System.nanoTime() - start) / 1_000_000;

        assertNull(connect.value(), "connected without a usable key store password");
        assertTrue(connect.log().contains("getStorePassword Exception"), "password decryption error logged");
        assertTrue(connect.log().contains("Get SSLSocketFactory Fail."), "TLS setup error logged");
        assertTrue(ms < 20_000, "connect ended after " + ms + " ms");
        assertFalse(stubLog.stream().anyMatch(l -> l.startsWith("TLS handshake") || l.startsWith("REGISTER")),
                "reached the stand-in: " + stubLog);
    }
}
