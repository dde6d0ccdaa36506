/*
 * Tests two ways b takes unsolicited messages from a. A listener registered by command code only
 * records what arrives. A lite receiver registered through ReceiverUtil replies to the caller.
 * After the lite receiver is unregistered, the same call fails with TMGR_DISPATCH_ERROR, which
 * shows that nothing on b handles CMD_LITE any more.
 */
package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommUtil.SendState;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.impl.util.receive.ReceiverUtil;
import com.huawei.communicate.util.receive.AbstractLiteReceiver;
import com.huawei.communicate.util.receive.IReceiverReference;

import java.lang.ref.Reference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Listeners for unsolicited messages (by command code, weak ILiteReceiver) and replying to them. */
class ListenerJobTest extends StandInJob {

    private static final int CMD_NOTIFY = 0x4001;

    private static final int CMD_LITE = 0x4002;

    @Test
    void listenersReceiveAndReply() throws Exception {
        CommHandle a = connect(1401);
        CommHandle b = connect(1402);

        // an unsolicited message to a listener by command code
        BlockingQueue<MSGPacketExt> notices = new LinkedBlockingQueue<>();
        b.addMessageListener(CMD_NOTIFY, onMessage(notices::add));
        // No receiver is passed, so a sends the notice without waiting for an answer.
        a.sendAsyncMessage(request(1402, CMD_NOTIFY, "event"), null);
        MSGPacketExt notice = notices.poll(3, TimeUnit.SECONDS);
        assertNotNull(notice);
        assertEquals("event", text(notice));
        // The sender procID on the delivered notice must be a's.
        assertEquals(1401, notice.mheader.senderProcID);

        // a weakly held ILiteReceiver that replies with MSGHeadBuilder.convertToResoponseMSGHead
        AbstractLiteReceiver lite = new AbstractLiteReceiver() {
            @Override
            protected void processMessage(MSGPacketExt packet) {
                reply(b, packet, "lite " + text(packet));
            }
        };
        IReceiverReference ref = ReceiverUtil.addMessageListener(CMD_LITE, b, lite);
        Answer answer = call(a, 1402, CMD_LITE, "hello", 3000);
        assertEquals(SendState.SUCCESS, answer.rc());
        assertEquals("lite hello", answer.text());
        // The reply is addressed to a's own handle, which shows that the reply head was built from
        // the request's sender.
        assertEquals(a.getProcHandle(), answer.packet().mheader.receiverProcHandle);

        ref.unregister();
        // After unregister the call fails to dispatch, showing the reference no longer routes
        // CMD_LITE to lite.
        assertEquals(SendState.TMGR_DISPATCH_ERROR, call(a, 1402, CMD_LITE, "gone", 3000).rc());
        // Without the fence, lite could become unreachable earlier and, being weakly held, be
        // collected before unregister. The dispatch error would then appear for the wrong reason.
        Reference.reachabilityFence(lite); // held strongly up to here
    }
}
