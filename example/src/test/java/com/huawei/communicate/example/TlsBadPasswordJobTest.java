package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.impl.core.SSLConnector;
import com.huawei.communicate.util.CommonUtil;

import java.net.Socket;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The key store passwords in certificateConfig.xml do not decrypt under the working key. The
 * process's SSLConnector, set up as CommManager sets it up, logs the failed TLS setup and makes no
 * socket (CommHandle then retries the socket, RETRY_COUNT times one second apart).
 */
class TlsBadPasswordJobTest extends TlsJob {

    @Test
    void passwordNotDecryptingFailsTheSetup() {
        // The passwords were encrypted under material.workingKey(); the process gets another key.
        System.setProperty("wrap.workingKey", Base64.getEncoder().encodeToString(new byte[16]));

        // Made after the property change, so its setup reads the other key.
        SSLConnector connector = new SSLConnector();
        // Collects the log lines written while the setup runs, together with its result.
        Logged<Socket> setup = captureLog(() -> {
            connector.setSocketFactory(CommonUtil.getInternalSslPath(), "option.xml");
            // A failed factory yields null here rather than an exception.
            return connector.createSSLSocket("127.0.0.1", stub.tlsPort());
        });

        assertNull(setup.value(), "made a socket without a usable key store password");
        assertTrue(setup.log().contains("getStorePassword Exception"), "password decryption error logged");
        assertTrue(setup.log().contains("Get SSLSocketFactory Fail."), "TLS setup error logged");
        assertFalse(stubLog.stream().anyMatch(l -> l.startsWith("TLS handshake")), "reached the stand-in: " + stubLog);
    }
}
