package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommUtil.SendState;

import org.junit.jupiter.api.Test;

/**
 * Two processes with MDPUseSSL=true, a PKCS12 key store and a trust certificate register at
 * the stand-in's TLS port and exchange a sync request.
 */
class TlsConnectJobTest extends TlsJob {

    private static final int CMD_ECHO = 0x8001;

    @Test
    void registersOverTlsAndExchangesSyncRequest() {
        CommHandle a = connectTls(1801);
        CommHandle b = connectTls(1802);
        answer(b, CMD_ECHO, s -> "echo " + s);

        Answer answer = call(a, 1802, CMD_ECHO, "over tls", 3000);

        assertEquals(SendState.SUCCESS, answer.rc());
        assertEquals("echo over tls", answer.text());
        assertEquals(1802, answer.packet().mheader.senderProcID);
        long handshakes = stubLog.stream()
                .filter(l -> l.startsWith("TLS handshake with") && l.contains("client certificate CN=127.0.0.1"))
                .count();
        // There is one handshake per connected process, so any count other than 2 fails the test.
        assertEquals(2, handshakes, "TLS handshakes with the client key pair: " + stubLog);
        assertTrue(stubLog.stream().anyMatch(l -> l.startsWith("REGISTER") && l.contains("procID=1801")));
        assertTrue(stubLog.stream().anyMatch(l -> l.startsWith("REGISTER") && l.contains("procID=1802")));
    }
}
