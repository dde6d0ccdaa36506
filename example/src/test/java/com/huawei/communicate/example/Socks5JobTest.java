package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.communicate.core.CommHandle;

import org.junit.jupiter.api.Test;

/** Connect through a SOCKS5 proxy given by the system properties proxyip/proxyport. */
class Socks5JobTest extends StandInJob {

    private static final int CMD_ECHO = 0x6001;

    @Test
    void connectsThroughTheRelay() throws Exception {
        // The stub from startStandIn has no relay, so it is replaced by one whose SOCKS port is
        // also picked freely; closeAll() closes this replacement.
        stub.close();
        stub = startStub(0, 0);
        CommHandle a;
        CommHandle b;
        // Set just around the connects and cleared in finally, so they never leak into tests that
        // run later in the same JVM.
        System.setProperty("proxyip", "127.0.0.1");
        System.setProperty("proxyport", String.valueOf(stub.socksPort()));
        try {
            a = connect(1601);
            b = connect(1602);
        } finally {
            System.clearProperty("proxyip");
            System.clearProperty("proxyport");
        }
        answer(b, CMD_ECHO, s -> "echo " + s);

        Answer answer = call(a, 1602, CMD_ECHO, "via socks", 3000);

        assertEquals(0, answer.rc());
        assertEquals("echo via socks", answer.text());
        // One tunnel per connected process, each ending at the MDP port, so the count is 2.
        assertEquals(2, stubLog.stream()
                .filter(l -> l.startsWith("SOCKS5 tunnel") && l.endsWith("127.0.0.1:" + stub.mdpPort())).count());
    }
}
