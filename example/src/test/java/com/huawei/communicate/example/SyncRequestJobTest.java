package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.asn1.AsnNameValue;
import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommUtil.SendState;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGSyncReceiver;

import org.junit.jupiter.api.Test;

/** Sync request/response between two processes, and its error results. */
class SyncRequestJobTest extends StandInJob {

    private static final int CMD_ECHO = 0x2001;

    /**
     * The callee registers a listener for this command that never replies, so callers can only
     * time out.
     */
    private static final int CMD_SILENT = 0x2002;

    /**
     * No listener is registered for this command on any process.
     */
    private static final int CMD_UNHANDLED = 0x2003;

    @Test
    void requestIsAnswered() {
        CommHandle a = connect(1201);
        CommHandle b = connect(1202);
        answer(b, CMD_ECHO, s -> "echo " + s);

        Answer answer = call(a, 1202, CMD_ECHO, "hi", 3000);

        assertEquals(SendState.SUCCESS, answer.rc());
        assertEquals("echo hi", answer.text());
        // The reply's header names the answering process, 1202, as sender, not the caller.
        assertEquals(1202, answer.packet().mheader.senderProcID);
        assertEquals(7, answer.packet().mheader.msgType);
    }

    @Test
    void noRouteNoListenerAndTimeout() {
        CommHandle a = connect(1211);
        CommHandle b = connect(1212);
        b.addMessageListener(CMD_SILENT, onMessage(req -> { }));

        // No process in this test connected as 1219.
        assertEquals(SendState.MDP_DISPATCH_ERROR, call(a, 1219, CMD_ECHO, "nobody", 3000).rc());
        // 1212 is connected but has no listener for this command.
        assertEquals(SendState.TMGR_DISPATCH_ERROR, call(a, 1212, CMD_UNHANDLED, "no listener", 3000).rc());
        long start = System.nanoTime();
        assertEquals(SendState.TIMEOUT, call(a, 1212, CMD_SILENT, "never answered", 1000).rc());
        long ms = (System.nanoTime() - start) / 1_000_000;
        // The silent listener makes the call wait out its 1000 ms timeout; the upper bound leaves
        // room for scheduling.
        assertTrue(ms >= 1000 && ms < 4000, "timed out after " + ms + " ms");

        // a body that cannot be encoded (its name is not set) fails at once
        MSGHead head = request(1212, CMD_ECHO, "").mheader;
        start = System.nanoTime();
        assertEquals(SendState.DATA_ERROR, a.sendMessage(head, new AsnNameValue(), new MSGSyncReceiver(), 3000));
        ms = (System.nanoTime() - start) / 1_000_000;
        // The 3000 ms timeout is never waited on: DATA_ERROR comes back well under one second.
        assertTrue(ms < 1000, "failed after " + ms + " ms");
    }
}
