/*
 * Checks that a reply the responder deflates and flags with commFlag 0x08 reaches the caller
 * already inflated, with the flag cleared. The text is 28 bytes repeated 500 times, which is 14000
 * bytes, and is highly compressible. The router's log line for the reply then shows that the
 * packet crossed the wire still compressed.
 */
package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.proxy.MSGHeadBuilder;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

/** A compressed reply (commFlag 0x08, zlib) is delivered inflated. */
class CompressedReplyJobTest extends StandInJob {

    private static final int CMD_BIG = 0x7001;

    @Test
    void compressedReplyArrivesInflated() throws Exception {
        CommHandle a = connect(1701);
        CommHandle b = connect(1702);
        String big = "a compressible line of text\n".repeat(500);
        b.addMessageListener(CMD_BIG, onMessage(req -> {
            MSGHead head = MSGHeadBuilder.convertToResoponseMSGHead(req.mheader);
            // The OR sets bit 0x08 and keeps any flags the reply head already carries.
            head.commFlag |= 0x08;
            try {
                b.sendAsyncMessage(new MSGPacketExt(head, deflate(bytes(big))), null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));

        Answer answer = call(a, 1702, CMD_BIG, "big", 3000);

        assertEquals(0, answer.rc());
        assertEquals(big, answer.text());
        // The delivered packet has the 0x08 bit cleared, so the caller sees a plain body.
        assertEquals(0, answer.packet().mheader.commFlag & 0x08);
        // The trailing space in "flags=0x8 " keeps a value such as 0x80 from matching.
        assertTrue(stubLog.stream().anyMatch(l -> l.startsWith("ROUTE reply 1702/") && l.contains("flags=0x8 ")),
                "the reply went compressed over the wire");
    }

    /**
     * Compresses data into zlib format. The bytes are read only after try-with-resources closes
     * the stream, because closing finishes the deflate stream. Reading earlier would give a
     * truncated result.
     */
    private static byte[] deflate(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(data);
        }
        return out.toByteArray();
    }
}
