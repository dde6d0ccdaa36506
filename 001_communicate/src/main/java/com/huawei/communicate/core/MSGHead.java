/*
 * Holds the fixed 43-byte header of a protocol message and converts it to and from its wire form.
 * toByte writes the public fields at fixed offsets through CommUtil's int and char helpers, and
 * fromByte reads them back from the same offsets, also deriving the extension flag and the
 * extension length. parseToken must run after fromByte, because it relies on extendDataLength; it
 * scans the message body for a type-1 item whose bytes become the token. clone is shallow, so a
 * copy shares the reserved and token arrays with its source.
 */
package com.huawei.communicate.core;

/**
 * 报文基类.
 *
 */
public class MSGHead implements Cloneable {
    public static final char INIT_VALUE = 0;

    /**
     * sizeof(char)*1+sizeof(int)+15*2+8, 不管什么平台，char占2个字节， 不使用特殊对齐，理论上就是按 CMD包格式得到的.
     */
    public static final int HEAD_LEN = 43;

    // 协议版本
    public byte protocolVer;

    // 发送进程的IP
    public int senderProcIP;

    // 发送结点头结点号
    public char senderDeskID;

    // 接受结点头结点号
    public char receiverDeskID;

    // 发送进程号
    public char senderProcHandle;

    // 接收进程号
    public char receiverProcHandle;

    // 发送进程ID
    public char senderProcID;

    // 接收进程ID
    public char receiverProcID;

    // 命令号
    public int cmdCode;

    // 消息类型
    public byte msgType;

    // 错误号
    public char errCode;

    // 通信标志
    public byte commFlag;

    // 保留位
    public byte[] reserved;

    // 命令发送方命令句柄
    public char senderCmdHandle;

    // 命令接收方命令句柄
    public char cmdHandle;

    // 数据长度，写入报文时加 sizeof(char).
    public int contentLength;

    // 发送进程模块号
    public byte senderModule;

    // 接收进程模块号
    public byte receiverModule;

    /**
     * Set only by fromByte, from bit value 4 of commFlag, so a header built with the constructor
     * reports no extension.
     */
    private boolean containExtendData = false;
    /**
     * Stays -1 until fromByte reads it from reserved bytes 2 and 3.
     */
    private int extendDataLength = -1;

    private boolean hasToken = false;
    private byte[] token;
    /**
     * True only after parseToken accepted the body; fromByte resets it along with the token
     * fields, so a reused header carries no stale token.
     */
    private boolean isTokenParsed = false;

    final static int PROTOCOL_COMMON = 0x0A;

    // 协议扩展部分
    final static int PROTOCOL_EXT = 0x0B;

    final static int RESERVED_LEN = 8;

    final static int MODULE_LEN = 2;

    static final String LINE_SEPARATOR = System
            .getProperty("line.separator");

    // 默认协议版本(0x0A)
    public MSGHead() {
        protocolVer = PROTOCOL_COMMON;
        // The reserved array must hold RESERVED_LEN bytes, since toByte copies exactly that many
        // from it.
        reserved = new byte[RESERVED_LEN];
    }

    /**
     * 转换成Byte数组.
     * 
     * @return byte[]
     */
    public byte[] toByte() {
        // Offsets are 0 version, 1-4 sender IP, 5-16 six two-byte ids and handles, 17-20 command,
        // 21 type, 22-23 error, 24 flag, 25-32 reserved, 33-36 command handles, 37-40 length and
        // 41-42 modules; the last byte written is index 42, which is why HEAD_LEN is 43.
        byte[] bbuf = new byte[HEAD_LEN];
        byte[] intbuf;
        bbuf[0] = protocolVer;
        intbuf = CommUtil.intToBytes(senderProcIP);
        bbuf[1] = intbuf[0];
        bbuf[2] = intbuf[1];
        bbuf[3] = intbuf[2];
        bbuf[4] = intbuf[3];
        intbuf = CommUtil.charToBytes(senderDeskID);
        bbuf[5] = intbuf[0];
        bbuf[6] = intbuf[1];
        intbuf = CommUtil.charToBytes(receiverDeskID);
        bbuf[7] = intbuf[0];
        bbuf[8] = intbuf[1];
        intbuf = CommUtil.charToBytes(senderProcHandle);
        bbuf[9] = intbuf[0];
        bbuf[10] = intbuf[1];
        intbuf = CommUtil.charToBytes(receiverProcHandle);
        bbuf[11] = intbuf[0];
        bbuf[12] = intbuf[1];
        intbuf = CommUtil.charToBytes(senderProcID);
        bbuf[13] = intbuf[0];
        bbuf[14] = intbuf[1];
        intbuf = CommUtil.charToBytes(receiverProcID);
        bbuf[15] = intbuf[0];
        bbuf[16] = intbuf[1];
        intbuf = CommUtil.intToBytes(cmdCode);
        bbuf[17] = intbuf[0];
        bbuf[18] = intbuf[1];
        bbuf[19] = intbuf[2];
        bbuf[20] = intbuf[3];
        bbuf[21] = msgType;
        intbuf = CommUtil.charToBytes(errCode);
        bbuf[22] = intbuf[0];
        bbuf[23] = intbuf[1];
        bbuf[24] = commFlag;
        System.arraycopy(reserved, 0, bbuf, 25, RESERVED_LEN);
        intbuf = CommUtil.charToBytes(senderCmdHandle);
        bbuf[33] = intbuf[0];
        bbuf[34] = intbuf[1];
        intbuf = CommUtil.charToBytes(cmdHandle);
        bbuf[35] = intbuf[0];
        bbuf[36] = intbuf[1];
        // The wire length counts two bytes more than contentLength, and fromByte takes them off
        // again: a contentLength of 10 is sent as 12.
        intbuf = CommUtil.intToBytes(contentLength + 2);
        bbuf[37] = intbuf[0];
        bbuf[38] = intbuf[1];
        bbuf[39] = intbuf[2];
        bbuf[40] = intbuf[3];
        bbuf[41] = senderModule;
        bbuf[42] = receiverModule;

        return bbuf;
    }

    /**
     * 从Byte数组重构MSGHead.
     * 
     * @param buf byte[]: 要转换的字节数组
     * @throws IllegalArgumentException
     */
    public void fromByte(byte[] buf) throws IllegalArgumentException {
        // A shorter buffer is rejected before any field changes, so on this error the header keeps
        // its old values.
        if (buf.length < HEAD_LEN) {
            throw new IllegalArgumentException("invalid length of MSG:"
                    + new String(buf));
        }
        // One four-byte scratch array is reused for the three int fields, and each copy fully
        // overwrites it before conversion.
        byte[] bytes = new byte[4];
        protocolVer = buf[0];
        System.arraycopy(buf, 1, bytes, 0, 4);
        senderProcIP = CommUtil.bytesToInt(bytes);
        senderDeskID = CommUtil.bytesToChar(buf[5], buf[6]);
        receiverDeskID = CommUtil.bytesToChar(buf[7], buf[8]);
        senderProcHandle = CommUtil.bytesToChar(buf[9], buf[10]);
        receiverProcHandle = CommUtil.bytesToChar(buf[11], buf[12]);
        senderProcID = CommUtil.bytesToChar(buf[13], buf[14]);
        receiverProcID = CommUtil.bytesToChar(buf[15], buf[16]);
        System.arraycopy(buf, 17, bytes, 0, 4);
        cmdCode = CommUtil.bytesToInt(bytes);
        msgType = buf[21];
        errCode = CommUtil.bytesToChar(buf[22], buf[23]);
        commFlag = buf[24];
        System.arraycopy(buf, 25, reserved, 0, 8);
        senderCmdHandle = CommUtil.bytesToChar(buf[33], buf[34]);
        cmdHandle = CommUtil.bytesToChar(buf[35], buf[36]);
        System.arraycopy(buf, 37, bytes, 0, 4);
        contentLength = CommUtil.bytesToInt(bytes) - 2;
        senderModule = buf[41];
        receiverModule = buf[42];

        // Bit value 4 of commFlag marks that extension data is present; the extension length is
        // read from reserved bytes 2 and 3 whether or not that bit is set.
        containExtendData = (commFlag & 4) > 0;
        extendDataLength = CommUtil.bytesToChar(reserved[2], reserved[3]);
        isTokenParsed = false;
        token = null; 
        hasToken = false;

    }

    public boolean hasExtendData() {
        return containExtendData;
    }

    public int getExtendDataLength() {
        return extendDataLength;
    }

    /**
     * Precondition: fromByte has set extendDataLength; a null body, or a bodyLength below that
     * length, leaves isTokenParsed false and changes nothing else.
     */
    void parseToken(byte[] body, int bodyLength) {
        if (body == null || bodyLength < extendDataLength) { // it should not occur
            isTokenParsed = false;
            return;
        }

        isTokenParsed = true;
        // 扩展数据从尾部向前解析，每项为 [数据][长度][类型]
        int numIndex = bodyLength - 3;
        int len = 0;
        int index = 0;
        int number = 0;
        // The walk stays inside the last extendDataLength bytes of the body and inside the array
        // bounds.
        while (numIndex >= (bodyLength - extendDataLength) && numIndex >= 1
                && numIndex < body.length) {
            index = numIndex - 1;
            len = body[index];
            // A length byte of 128 or more reads as negative in Java and ends the walk, as does
            // data that would start before index 0.
            if (len < 0 || index - len < 0) {
                break;
            }
            number = CommUtil.unsignedByteToChar(body[numIndex]);
            // 类型 1 表示 token
            if (number == 0x01) {
                token = new byte[len];
                System.arraycopy(body, index - token.length, token, 0,
                        token.length);
                hasToken = true;
                break;
            }
            // Steps over this item: the next item's type byte sits right before this item's data,
            // so index 16 with len 5 moves numIndex to 11.
            numIndex = index - len;
        }
    }

    public boolean hasToken() {
        return hasToken;
    }

    public byte[] getTokenByte() {
        return token;
    }

    public String getTokenString() {
        // Decodes the token with the platform default charset.
        return (token != null) ? new String(token) : null;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(" CMD=").append(cmdCode).append("; VER=").append(
                protocolVer).append("; MSGType= ").append(
                CommUtil.MessageType.getMsgTypeString(msgType)).append(
                "; LEN=").append(contentLength).append("; ERR=").append(
                (int) errCode).append("; FLG=").append(commFlag).append(
                " [SPID=").append((int) senderProcID).append("; SCH=").append(
                (int) senderCmdHandle).append("; SPH=").append(
                (int) senderProcHandle).append("; SM=").append(senderModule)
                .append(']').append(" [RPID=").append((int) receiverProcID)
                .append("; RCH=").append((int) cmdHandle).append("; RPH=")
                .append((int) receiverProcHandle).append("; RM=").append(
                        receiverModule).append(']');
        // Extension details and the token length are printed only when the extension flag is set.
        if (hasExtendData()) {
            buf.append("; extend data len= ").append(getExtendDataLength());
            if (hasToken && token != null) {
                buf.append("; token byte len= ").append(token.length);
            }
        }
        return buf.toString();
    }

    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies field values only, so reserved and token stay shared between the two
        // headers.
        MSGHead newHead = (MSGHead) super.clone();
        return newHead;
    }
}
