/*
 * Writes a packet with MSGPacketExt.toByte() and reads it back two ways: field by field with
 * MSGHead.fromByte, and whole with the MSGPacketExt(byte[]) constructor. The writer and both
 * readers are thus checked against one another. Each header field gets a distinct value, so a
 * field read from the wrong offset shows up as a mismatch.
 */
package com.huawei.communicate.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The 43-byte big-endian message header and body written by MSGPacketExt.toByte().
 */
class MSGPacketExtTest {
    @Test
    void packetReadsBackWithSameHeaderAndBody() {
        MSGHead head = new MSGHead();
        head.senderProcIP = 0x0A000001;
        head.senderDeskID = 1;
        head.receiverDeskID = 2;
        head.senderProcHandle = 0x1234;
        // 0xFFFE sits near the top of the 16-bit range, so reading it back as a signed value would
        // fail the check below.
        head.receiverProcHandle = 0xFFFE;
        head.senderProcID = 3001;
        head.receiverProcID = 52;
        head.cmdCode = 0x01020304;
        head.msgType = 1;
        head.errCode = 3;
        head.senderCmdHandle = 0x0506;
        head.cmdHandle = 0x0708;
        head.senderModule = 9;
        head.receiverModule = 10;
        byte[] body = {0x30, 0x03, 0x02, 0x01, 0x07};

        byte[] bytes = new MSGPacketExt(head, body).toByte();

        assertEquals(MSGHead.HEAD_LEN + body.length, bytes.length);
        // cmdCode is written big-endian at offsets 17 to 20, so 0x01020304 appears as the bytes 01
        // 02 03 04.
        assertArrayEquals(new byte[] {0x01, 0x02, 0x03, 0x04}, Arrays.copyOfRange(bytes, 17, 21));
        // The length field at offsets 37 to 40 holds the body length plus 2 (here 5 + 2 = 7).
        // fromByte below still reports contentLength as 5, so writer and reader must agree on that
        // difference.
        assertArrayEquals(new byte[] {0, 0, 0, (byte) (body.length + 2)}, Arrays.copyOfRange(bytes, 37, 41));

        // As CommReader does: the header from the first 43 bytes, then contentLength body bytes.
        MSGHead read = new MSGHead();
        read.fromByte(bytes);
        // protocolVer and commFlag were never set on head, so these checks pin the values that
        // come out for them, 10 and 0.
        assertEquals(10, read.protocolVer);
        assertEquals(0x0A000001, read.senderProcIP);
        assertEquals(1, read.senderDeskID);
        assertEquals(2, read.receiverDeskID);
        assertEquals(0x1234, read.senderProcHandle);
        assertEquals(0xFFFE, read.receiverProcHandle);
        assertEquals(3001, read.senderProcID);
        assertEquals(52, read.receiverProcID);
        assertEquals(0x01020304, read.cmdCode);
        assertEquals(1, read.msgType);
        assertEquals(3, read.errCode);
        assertEquals(0, read.commFlag);
        assertEquals(0x0506, read.senderCmdHandle);
        assertEquals(0x0708, read.cmdHandle);
        assertEquals(9, read.senderModule);
        assertEquals(10, read.receiverModule);
        assertEquals(body.length, read.contentLength);
        assertFalse(read.hasExtendData());
        assertArrayEquals(body, Arrays.copyOfRange(bytes, MSGHead.HEAD_LEN, MSGHead.HEAD_LEN + read.contentLength));

        // The byte-array constructor must yield the same command code and body as the separate
        // header read above.
        MSGPacketExt packet = new MSGPacketExt(bytes);
        assertEquals(0x01020304, packet.getCmdCode());
        assertArrayEquals(body, packet.getData());
    }
}
