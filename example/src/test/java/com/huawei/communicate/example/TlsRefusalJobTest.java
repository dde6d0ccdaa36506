package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommService;
import com.huawei.communicate.core.CommUtil.SendState;
import com.huawei.nms.stub.NmsStub;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

/**
 * With option.xml present and the settings service answering enableAuthPeer=true, the process
 * refuses a server certificate that its trust material does not hold, and a server certificate that
 * the configured CRL revokes. As a control, the same trust material with a CRL that revokes another
 * certificate connects. Each refused connect ends (ConnectManager gives null) after the library's
 * register retries, which fail at once here.
 */
class TlsRefusalJobTest extends TlsJob {

    private static final int CMD_ECHO = 0x8002;

    @Test
    void unknownAndRevokedServerCertificatesAreRefused() throws Exception {
        TlsJobFiles.writeOption(material.internal(), "high");
        startSettings("TLSv1.2", true);

        // A server whose self-signed certificate the trust material does not hold.
        Path rogueStore = TlsJobFiles.makeSelfSigned(tmp.resolve("rogue"), "rogue");
        // The rogue's lines carry a "rogue: " prefix, so they never match the REGISTER prefix that
        // count() looks for on the main stub. It is closed before the log assertions.
        try (NmsStub rogue = NmsStub.start(0, -1, line -> stubLog.add("rogue: " + line))
                .startTls(0, rogueStore, TlsMaterial.PASSWORD.toCharArray())) {
            // The rogue's port, not the main stub's TLS port.
            Logged<CommService> unknown = captureLog(() -> tryConnect(configure(1821, rogue.tlsPort())));
            assertNull(unknown.value(), "connected to a server with an unknown certificate");
            assertTrue(unknown.log().contains("No trusted certificate found"), "refused for the unknown certificate");
        }
        assertFalse(stubLog.stream().anyMatch(l -> l.startsWith("rogue: REGISTER")), "registered at the rogue");
        assertTrue(stubLog.stream().anyMatch(l -> l.startsWith("rogue: TLS handshake with") && l.contains("failed")));
        assertTrue(stubLog.stream().anyMatch(l -> l.contains("SETTINGS GET " + TlsJobFiles.SETTING_AUTH_PEER
                + " -> 200")), "peer check asked from the settings service");

        // Control: a current CRL of the CA that revokes another certificate; the server is accepted.
        X509Certificate server = TlsJobFiles.certificate(material.peerStore(), "peer");
        // serial + 1 is not the server's serial, so the CRL is current yet revokes nothing in use;
        // the JDK confirms that before the library sees it.
        assertFalse(TlsJobFiles.writeCrl(material, "other.crl", server.getSerialNumber().add(BigInteger.ONE))
                .isRevoked(server));
        // New ProcIDs follow, since a process's socket factory reads certificateConfig.xml only
        // once.
        material.writeCertificateConfig(TlsJobFiles.crlDesc("other.crl"));
        CommHandle accepted = connectTls(1822);
        CommHandle peer = connectTls(1823);
        answer(peer, CMD_ECHO, s -> "echo " + s);
        assertEquals(SendState.SUCCESS, call(accepted, 1823, CMD_ECHO, "crl ok", 3000).rc());

        // The CRL revokes the server's certificate: refused.
        assertTrue(TlsJobFiles.writeCrl(material, "revoked.crl", server.getSerialNumber()).isRevoked(server));
        material.writeCertificateConfig(TlsJobFiles.crlDesc("revoked.crl"));
        // Counting before and after shows that no process registered despite the refusal.
        long registered = count("REGISTER");
        Logged<CommService> revoked = captureLog(() -> tryConnect(configureTls(1824)));
        assertNull(revoked.value(), "connected to a server whose certificate the CRL revokes");
        assertTrue(revoked.log().contains("Peer's certificate has revoked"), "refused for the revoked certificate");
        assertEquals(registered, count("REGISTER"), "registered despite the revoked certificate");
    }

    private long count(String prefix) {
        return stubLog.stream().filter(l -> l.startsWith(prefix)).count();
    }
}
