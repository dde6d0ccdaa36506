/*
 * Checks three things: AsnCoder decodes hand-built BER bytes into project message objects,
 * asnClone yields a deep copy, and every truncated encoding is refused. The hex constants are
 * built from tag and length pieces, so each outer length can be checked by adding up the pieces.
 * The optional [0] fields are left out to show that they decode as null.
 */
package com.huawei.communicate.util.asn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.asn1.AsnGetDevOwnerReq;
import com.huawei.communicate.asn1.AsnGetNEMgrSupportDevTypeReq;
import com.huawei.communicate.asn1.AsnNameList;
import com.huawei.communicate.asn1.AsnNameValue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/**
 * BER round trip of project messages through AsnCoder and FStruDecoderFixUTC.
 */
class AsnCoderTest {
    /**
     * SEQUENCE { devType INTEGER 300, ipAddr [1] '0A000001'H,
     * nameList [2] { SEQUENCE { name 'ne', value '01'H } } }; neID [0] absent.
     */
    private static final String SUPPORT_DEV_TYPE_BER = "3015" + "0202012C" + "81040A000001"
            + "A209" + "3007" + "04026E65" + "040101";

    /** SEQUENCE { userID INTEGER 7, neMgrProcID [1] { 3001, 2 } }; devIDList [0] absent. */
    private static final String DEV_OWNER_BER = "300C" + "020107" + "A107" + "02020BB9" + "020102";

    /** SEQUENCE { name constructed { constructed { 'n' } 'e' }, value '01'H }. */
    private static final String NESTED_OCTETS_BER = "300D" + "2408" + "2403" + "04016E" + "040165" + "040101";

    /**
     * Builds a request with one name/value entry. The caller supplies ipAddr so that a long array
     * can force a long-form BER length.
     */
    private static AsnGetNEMgrSupportDevTypeReq supportDevTypeReq(byte[] ipAddr) {
        AsnNameValue nameValue = new AsnNameValue();
        nameValue.name = "ne".getBytes(StandardCharsets.US_ASCII);
        nameValue.value = new byte[] {1};
        AsnGetNEMgrSupportDevTypeReq req = new AsnGetNEMgrSupportDevTypeReq();
        req.devType = BigInteger.valueOf(300);
        req.ipAddr = ipAddr;
        req.nameList = new AsnNameList();
        req.nameList.add(nameValue);
        return req;
    }

    /**
     * HexFormat.parseHex accepts upper-case digits and throws IllegalArgumentException on odd
     * length, so a mistyped constant fails at once.
     */
    private static byte[] hex(String text) {
        return HexFormat.of().parseHex(text);
    }

    @Test
    void decodesBackToEqualValues() {
        AsnGetNEMgrSupportDevTypeReq req = new AsnGetNEMgrSupportDevTypeReq();
        // The outer length 0x15 is 21, the sum of the pieces 4 + 6 + 2 + 2 + 4 + 3, so the 23
        // bytes form exactly one SEQUENCE.
        assertTrue(AsnCoder.deserialize(hex(SUPPORT_DEV_TYPE_BER), req));
        assertEquals(BigInteger.valueOf(300), req.devType);
        assertNull(req.neID);
        assertArrayEquals(new byte[] {10, 0, 0, 1}, req.ipAddr);
        assertEquals(1, req.nameList.size());
        assertArrayEquals("ne".getBytes(StandardCharsets.US_ASCII), req.nameList.get(0).name);
        assertArrayEquals(new byte[] {1}, req.nameList.get(0).value);

        AsnGetDevOwnerReq owner = new AsnGetDevOwnerReq();
        // Here the outer length 0x0C is 12 = 3 + 2 + 4 + 3, and 0x0BB9 is the 3001 expected for
        // procType.
        assertTrue(AsnCoder.deserialize(hex(DEV_OWNER_BER), owner));
        assertEquals(7, owner.userID);
        assertNull(owner.devIDList);
        assertEquals(3001, owner.neMgrProcID.procType);
        assertEquals(2, owner.neMgrProcID.procHandle);

        AsnNameValue nested = new AsnNameValue();
        // Tag 0x24 marks a constructed OCTET STRING, whose nested parts 'n' and 'e' must be joined
        // into the one value "ne".
        assertTrue(AsnCoder.deserialize(hex(NESTED_OCTETS_BER), nested));
        assertArrayEquals("ne".getBytes(StandardCharsets.US_ASCII), nested.name);
        assertArrayEquals(new byte[] {1}, nested.value);
    }

    @Test
    void asnCloneIsDeep() throws Exception {
        byte[] longAddr = new byte[200]; // long-form length 81 C8
        Arrays.fill(longAddr, (byte) 0x5A);
        AsnGetNEMgrSupportDevTypeReq original = supportDevTypeReq(longAddr);
        // A negative neID puts a multi-byte signed INTEGER into the encoding, which the clone must
        // carry over unchanged.
        original.neID = new BigInteger("-1234567890123");

        AsnGetNEMgrSupportDevTypeReq clone = (AsnGetNEMgrSupportDevTypeReq) AsnCoder.asnClone(original);
        assertNotSame(original, clone);
        assertEquals(original.toString(), clone.toString());
        // Equal text and equal BER bytes show that the clone holds the same values. The writes
        // below then show that it shares no byte array or list with the original.
        assertArrayEquals(AsnCoder.serialize(original), AsnCoder.serialize(clone));

        clone.ipAddr[0] = 0;
        clone.nameList.get(0).name[0] = 'X';
        clone.nameList.add(new AsnNameValue());
        assertEquals(0x5A, original.ipAddr[0]);
        assertEquals('n', original.nameList.get(0).name[0]);
        assertEquals(1, original.nameList.size());
    }

    @Test
    void truncatedBytesAreRejected() {
        byte[] ber = hex(SUPPORT_DEV_TYPE_BER);
        // Every prefix from 0 to 22 bytes, the empty one included, must make deserialize return
        // false rather than throw or accept a partial message.
        for (int len = 0; len < ber.length; len++) {
            assertFalse(AsnCoder.deserialize(Arrays.copyOf(ber, len), new AsnGetNEMgrSupportDevTypeReq()),
                    "prefix of " + len + " bytes");
        }
    }
}
