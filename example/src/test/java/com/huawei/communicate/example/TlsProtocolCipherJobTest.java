package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.impl.core.SSLConnector;
import com.huawei.communicate.util.CommonUtil;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/**
 * The protocol version that the settings service gives and the cipher suites that option.xml's
 * encryptLevel chooses from cipherSuiteConfig.xml reach the socket. TLSv1.3 is not the library's
 * default (TLSv1.2), and the "high" list holds one suite that a JSSE server would not pick first, so
 * the handshake that the stand-in logs shows both.
 * <p>
 * The cipher lists live in a JVM-wide singleton (CipherMapping) that the first TLS setup of the JVM
 * fills; this test needs a JVM in which no other TLS setup ran before (surefire reuseForks=false).
 */
class TlsProtocolCipherJobTest extends TlsJob {

    private static final String HIGH_13 = "TLS_AES_128_GCM_SHA256";

    @Test
    void settingsVersionAndHighCiphersReachTheSocket() throws Exception {
        // encryptLevel "high" makes the "high" lists the ones used.
        TlsJobFiles.writeOption(material.internal(), "high");
        // Groups of version, high, all. The TLSv1.3 "high" list holds HIGH_13 alone, so it is the
        // only suite the socket may offer.
        TlsJobFiles.writeCipherSuiteConfig(material.internal(),
                "TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384:TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                "TLSv1.3", HIGH_13, "TLS_AES_256_GCM_SHA384:" + HIGH_13);
        // TLSv1.3 differs from the default TLSv1.2, so seeing it in the handshake shows the
        // setting arrived.
        startSettings("TLSv1.3", true);

        connectTls(1831);

        assertTrue(stubLog.stream().anyMatch(l -> l.startsWith("TLS handshake with")
                && l.contains(": TLSv1.3 " + HIGH_13 + ",")), "negotiated TLSv1.3 " + HIGH_13
                + " (CipherMapping is filled by the JVM's first TLS setup: run in a JVM of its own): " + stubLog);
        assertTrue(stubLog.stream().anyMatch(l -> l.contains("SETTINGS GET " + TlsJobFiles.SETTING_VERSION
                + " -> 200")), "version asked from the settings service");

        // The socket the library's connector creates, as CommManager builds it.
        SSLConnector connector = new SSLConnector();
        // A connector made now reads the option.xml and cipher lists written above.
        connector.setSocketFactory(CommonUtil.getInternalSslPath(), "option.xml");
        try (Socket s = connector.createSSLSocket("127.0.0.1", stub.tlsPort())) {
            SSLSocket ssl = (SSLSocket) s;
            // Exactly one protocol and one suite; anything more, or another value, fails.
            assertArrayEquals(new String[] {"TLSv1.3"}, ssl.getEnabledProtocols());
            assertArrayEquals(new String[] {HIGH_13}, ssl.getEnabledCipherSuites());
        }
    }
}
