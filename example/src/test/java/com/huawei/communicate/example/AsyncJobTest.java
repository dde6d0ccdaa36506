/*
 * Tests three asynchronous paths between two connected processes: a plain reply to an MSGReceiver,
 * a three-packet reply to an AppAidedMsgReceiver, and a cancelled request whose reply is sent
 * after the cancel. Process b serves all three command codes and process a sends. Results pass
 * between threads through blocking queues polled with a three-second limit. A lost message
 * therefore makes poll return null and fails the assertion rather than hanging the test.
 */
package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.core.AppAidedMsgReceiver;
import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.MSGReceiver;
import com.huawei.communicate.proxy.MSGHeadBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Async send with a listener, an AppAided multi-packet reply, cancel. */
class AsyncJobTest extends StandInJob {

    private static final int CMD_ECHO = 0x3001;

    private static final int CMD_PARTS = 0x3002;

    private static final int CMD_LATER = 0x3003;

    @Test
    void asyncReplyMultiPacketReplyAndCancel() throws Exception {
        CommHandle a = connect(1301);
        CommHandle b = connect(1302);
        answer(b, CMD_ECHO, s -> "echo " + s);
        // Each CMD_PARTS request is answered with three reply packets, built by replyInParts.
        b.addMessageListener(CMD_PARTS, onMessage(req -> replyInParts(b, req, 3)));
        BlockingQueue<MSGPacketExt> held = new LinkedBlockingQueue<>();
        // CMD_LATER requests are parked in held without an answer, so the test decides when the
        // reply goes out, which is after the cancel.
        b.addMessageListener(CMD_LATER, onMessage(held::add));

        // async request, the reply handled on the MSGReceiver's own thread
        BlockingQueue<MSGPacketExt> replies = new LinkedBlockingQueue<>();
        MSGReceiver receiver = new MSGReceiver() {
            @Override
            protected void processMessage(MSGPacketExt msg) {
                replies.add(msg);
            }

            @Override
            public void timeout(int cmdCode, Character cmdHandle) {
            }
        };
        try {
            a.sendAsyncMessage(request(1302, CMD_ECHO, "async"), receiver, 3000);
            assertEquals("echo async", text(replies.poll(3, TimeUnit.SECONDS)));
        } finally {
            // The receiver is closed in finally, so it is released even when the poll times out or
            // the assertion fails.
            receiver.close();
        }

        // a reply in three packets (commFlag 0x80 on all but the last) to an AppAided receiver
        BlockingQueue<MSGPacketExt> parts = new LinkedBlockingQueue<>();
        AppAidedMsgReceiver aided = new AppAidedMsgReceiver() {
            @Override
            protected boolean processMessage(MSGPacketExt msg) {
                parts.add(msg);
                // Returning true only for the last packet ends the exchange. The first two packets
                // carry commFlag 0x80, so the test expects isLastPacket to be false for them.
                return CommUtil.isLastPacket(msg);
            }

            @Override
            protected int handleTimeout() {
                return WAIT_NO_TIME;
            }
        };
        a.sendAsyncMessage(request(1302, CMD_PARTS, "parts"), aided, 3000);
        for (int i = 1; i <= 3; i++) {
            MSGPacketExt part = parts.poll(3, TimeUnit.SECONDS);
            assertNotNull(part, "part " + i);
            assertEquals("part " + i, text(part));
            // Packets 1 and 2 must not be last and packet 3 must be, matching the flags 0x80,
            // 0x80, 0 that replyInParts sets.
            assertEquals(i < 3, !CommUtil.isLastPacket(part));
        }

        // a cancelled request: its late reply reaches no listener
        BlockingQueue<MSGPacketExt> late = new LinkedBlockingQueue<>();
        short cmdHandle = a.sendAsyncMessage(request(1302, CMD_LATER, "later"), onMessage(late::add), 3000);
        MSGPacketExt heldRequest = held.poll(3, TimeUnit.SECONDS);
        assertNotNull(heldRequest);
        // sendAsyncMessage returned the handle as a short, while cancelAsyncMessage takes a char.
        // The cast keeps the same 16 bits.
        a.cancelAsyncMessage((char) cmdHandle);
        reply(b, heldRequest, "too late");
        // b's replies reach a in the order b sends them. Once this later call succeeds, the
        // cancelled reply has already been handled, so an empty late queue shows it reached no
        // listener.
        assertEquals(0, call(a, 1302, CMD_ECHO, "after", 3000).rc()); // the late reply came before this one
        assertTrue(late.isEmpty());
    }

    /**
     * Sends count reply packets to one request in a single sendAsyncMessage call. With count 3 the
     * heads carry commFlag 0x80, 0x80 and 0, and the bodies are "part 1", "part 2" and "part 3".
     */
    private static void replyInParts(CommHandle responder, MSGPacketExt req, int count) {
        MSGPacketExt[] packets = new MSGPacketExt[count];
        for (int i = 0; i < count; i++) {
            // Each packet gets its own reply head because each needs its own commFlag.
            MSGHead head = MSGHeadBuilder.convertToResoponseMSGHead(req.mheader);
            head.commFlag = (byte) (i < count - 1 ? 0x80 : 0);
            packets[i] = new MSGPacketExt(head, bytes("part " + (i + 1)));
        }
        try {
            responder.sendAsyncMessage(packets, null, 3000);
        } catch (Exception e) {
            // replyInParts declares no checked exception, so it can be called from the onMessage
            // lambda. A send failure is therefore rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
