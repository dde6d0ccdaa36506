package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.PermanentReconnector;
import com.huawei.communicate.impl.core.CommStateEvent;
import com.huawei.communicate.impl.core.Reconnector;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Reconnect after the MDP drops, state events, PermanentReconnector. */
class ReconnectJobTest extends StandInJob {

    private static final int CMD_ECHO = 0x5001;

    @Test
    void reRegistersAfterTheMdpComesBack() throws Exception {
        CommHandle a = connect(1501);
        CommHandle b = connect(1502);
        answer(b, CMD_ECHO, s -> "echo " + s);
        char handle = a.getProcHandle();
        // A blocking queue lets next() wait up to 5 s per event; b's list is copy-on-write because
        // the listener thread appends while the test thread reads it.
        BlockingQueue<Integer> eventsA = new LinkedBlockingQueue<>();
        List<Integer> eventsB = new CopyOnWriteArrayList<>();
        a.setStateListener(e -> eventsA.add(e.getValue()));
        b.setStateListener(e -> eventsB.add(e.getValue()));
        Properties once = new Properties();
        once.setProperty("maxtimes", "1");
        a.setReconnector(new PermanentReconnector(once)); // the reconnector is shared by all handles
        try {
            int port = stub.mdpPort();
            stub.close();

            // with maxtimes=1 a plain Reconnector gives up (105); PermanentReconnector tries again
            assertEquals(List.of(101, 102, 104, 101), List.of(next(eventsA), next(eventsA), next(eventsA), next(eventsA)));
            // Reusing the old port matters because the handles were configured with it and
            // reconnect there.
            stub = startStub(port, -1);
            int event;
            // Drains however many events arrive after the restart until RECONNECT_SUCCESS; a
            // stream of -1 timeouts would spin until the class @Timeout(30) stops the test.
            do {
                event = next(eventsA);
            } while (event != CommStateEvent.RECONNECT_SUCCESS.getValue());
            // Polls at most 50 times 100 ms, so up to 5 s, for b to report 103.
            for (int i = 0; i < 50 && !eventsB.contains(103); i++) {
                Thread.sleep(100);
            }
            assertTrue(eventsB.contains(103), "b reconnected: " + eventsB);

            // The reconnect keeps the handle the router first gave this process.
            assertEquals(handle, a.getProcHandle());
            assertTrue(stubLog.stream()
                    .anyMatch(l -> l.startsWith("REGISTER msgType=17 procID=1501 -> handle=" + (int) handle + " ")));
            assertEquals("echo again", call(a, 1502, CMD_ECHO, "again", 3000).text());
        } finally {
            // Restores a plain Reconnector so later tests do not inherit the permanent one.
            a.setReconnector(new Reconnector(new Properties()));
        }
    }

    private static int next(BlockingQueue<Integer> events) throws InterruptedException {
        // A 5 s timeout gives -1 instead of null, so a missing event fails the assertion with a
        // readable list rather than blocking or unboxing null.
        Integer e = events.poll(5, TimeUnit.SECONDS);
        return e == null ? -1 : e;
    }
}
