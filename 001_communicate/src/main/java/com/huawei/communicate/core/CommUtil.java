/*
 * Static helpers and constant groups for the communication layer. They convert char and int values
 * to and from big-endian byte arrays, handle unsigned bytes, name message types for logs and check
 * the header of a received MSGPacketExt. The nested interfaces and classes only group constants.
 * checkValidPacket and handleErrorCode map the ErrorCode values found in a header to negative
 * SendState results.
 */
package com.huawei.communicate.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommUtil {
    private static Logger logger = LoggerFactory.getLogger(CommUtil.class);

    // 一个字节的最大值
    private static final int MAX_UNSIGNED_BYTE = 0xFF;

    private static final int CHAR_BYTES_NUM = 2;

    private static final int INT_BYTES_NUM = 4;

    private static final int ONE_BYTE_BITS = 8;

    private static final int TWO_BYTES_BITS = 16;

    private static final int THREE_BYTES_BITS = 24;

    // 有效包的标志值,0x80000000
    static final int VALID_PACKET = 0x80000000;

    // 错误编号
    public interface ErrorCode {
        // MDP错误
        char IMAP_MDP_DISP_ERROR = 3;
        // TMGR错误
        char IMAP_TMGR_DISP_ERROR = 4;
    }

    public interface ProcessID {
        char MDP_PROCESSID = 2;
    }

    public interface CommNotify {
        char UNCONNECTED = 1;
    }

    /**
     * Negative values report failures and 0 reports success; INITIAL, WAITING and CANCEL are the
     * positive values.
     */
    public interface SendState {
        int TMGR_DISPATCH_ERROR = -5;
        int MDP_DISPATCH_ERROR = -4;
        int SOCKET_ERROR = -3;
        int DATA_ERROR = -2;
        int TIMEOUT = -1;
        int SUCCESS = 0;
        int INITIAL = 1;
        int WAITING = 2;
        int CANCEL = 3;
    }

    public static class CommState {
        public static final byte SOCKET_FAIL = -1;
        public static final byte NOT_REGISTER = -2;
        public static final byte SOCKET_ERROR = -3;
        public static final byte NOT_CONNECT = -4;
        public static final byte NORMAL = 1;
        public static final byte CLOSED = 2;
    }

    public static class MessageType {
        public static final byte REQUESTBROADCAST = 1;
        public static final byte RESPONSEBROADCAST = 2;
        public static final byte REGISTER = 3;
        public static final byte RESTART = 4;
        public static final byte SENDANSWERFRAME = 5;
        public static final byte REQUESTNOTBROADCAST = 6;
        public static final byte RESPONSENOTBROADCAST = 7;
        public static final byte TIMER = 8;
        public static final byte EXIT = 9;
        public static final byte SHAKEHAND = 16;
        public static final byte RECONNECT = 17;

        public static final byte MSG_DISPFAIL_RSP = 0x1b;

        public static final byte MSG_GETRESOURCE = 0x1c;

        public static final byte MSG_SERVER_STATE = 0x15; // 服务端运行状态

        /**
         * Maps a type byte to a short log label. A byte that is not listed, such as 18, gives
         * Not_Define.
         */
        static String getMsgTypeString(byte type) {
            switch (type) {
                case REQUESTBROADCAST:
                    return "REQ_BC";
                case RESPONSEBROADCAST:
                    return "RSP_BC";
                case REGISTER:
                    return "REG";
                case RESTART:
                    return "RESTART";
                case SENDANSWERFRAME:
                    return "HAND_RSP";
                case REQUESTNOTBROADCAST:
                    return "REQ_NBC";
                case RESPONSENOTBROADCAST:
                    return "RSP_NBC";
                case TIMER:
                    return "TIMER";
                case EXIT:
                    return "EXIT";
                case SHAKEHAND:
                    return "SHAKEHAND";
                case RECONNECT:
                    return "RECONNECT";
                case MSG_DISPFAIL_RSP:
                    return "MSG_DISPFAIL_RSP";
                case MSG_GETRESOURCE:
                    return "MSG_GETRESOURCE";
                case MSG_SERVER_STATE:
                    return "MSG_SERVER_STATE";
                default:
                    return "Not_Define";
            }
        }
    }

    /**
     * Change char type data to bytes data, the high byte first.
     *
     * @param value Char type data.
     * @return Bytes data.
     */
    public static byte[] charToBytes(char value) {
        byte[] bytes = new byte[CHAR_BYTES_NUM];
        // Shifting right by 8 puts the high byte first: 0x1234 gives {0x12, 0x34}.
        bytes[0] = (byte) (value >> ONE_BYTE_BITS);
        bytes[1] = (byte) value;

        return bytes;
    }

    /**
     * convert byte type data to char type data.
     *
     * @param lowByte lowByte of char
     * @param highByte highByte of char
     * @return the result data which is char type.
     */
    public static char bytesToChar(byte lowByte, byte highByte) {
        // The first argument (lowByte) goes into the upper eight bits and the second into the
        // lower eight, so bytesToChar(0x12, 0x34) gives 0x1234 and undoes charToBytes. Masking
        // with 0xff stops a negative byte from sign-extending.
        return (char) (((lowByte & 0xff) << ONE_BYTE_BITS) + (highByte & 0xff));
    }

    public static byte charToUnsignedByte(char value) {
        // A value above 255 is only logged. The cast keeps the low eight bits, so 0x1FF becomes
        // 0xFF, which is -1 as a byte.
        if (value > MAX_UNSIGNED_BYTE) {
            logger.warn("Char:" + value + " > 255");
        }

        return (byte) value;
    }

    /**
     * 把Byte型作为无符号数据转为Char型数据
     *
     * @param value Byte型数据
     * @return 有效的Char型数据
     */
    public static char unsignedByteToChar(byte value) {
        // Masking reads the byte as unsigned: (byte) -1 gives 255, not 0xFFFF.
        return (char) (value & 0xff);
    }

    /**
     * Change int type data to bytes data, the high byte first.
     *
     * @param value int type data.
     * @return Bytes data.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[INT_BYTES_NUM];
        // Big-endian order: 258 (0x00000102) gives {0, 0, 1, 2}.
        bytes[0] = (byte) (value >> THREE_BYTES_BITS);
        bytes[1] = (byte) (value >> TWO_BYTES_BITS);
        bytes[2] = (byte) (value >> ONE_BYTE_BITS);
        bytes[3] = (byte) value;

        return bytes;
    }

    /**
     * Change bytes type data to int type data, the high byte first.
     *
     * @param bytes the bytes data Note: the length of bytes must be 4.
     * @return the int type data.
     */
    public static int bytesToInt(byte[] bytes) {
        // A null array throws NullPointerException here, and any length other than 4 throws
        // IllegalArgumentException.
        if (bytes.length != INT_BYTES_NUM) {
            throw new IllegalArgumentException("bytesToInt(): bytes.length != 4");
        }

        int result = 0;
        // Each byte is masked before the shift so its sign does not spill into higher bits. {0, 0,
        // 1, 2} gives 258, and {-1, -1, -1, -1} gives -1.
        result = ((bytes[0] & 0xff) << THREE_BYTES_BITS) + ((bytes[1] & 0xff) << TWO_BYTES_BITS)
                + ((bytes[2] & 0xff) << ONE_BYTE_BITS) + (bytes[3] & 0xff);
        return result;
    }

    static int checkValidPacket(MSGPacketExt msg) {
        // IMAP_MDP_DISP_ERROR (3) gives MDP_DISPATCH_ERROR (-4), and IMAP_TMGR_DISP_ERROR (4)
        // gives TMGR_DISPATCH_ERROR (-5). Any other errCode, including 0, counts as valid.
        if (msg.mheader.errCode == ErrorCode.IMAP_MDP_DISP_ERROR) {
            CommHandle.logErrCode("Invalid msg with errCode, ", msg);
            return CommUtil.SendState.MDP_DISPATCH_ERROR;
        } else if (msg.mheader.errCode == ErrorCode.IMAP_TMGR_DISP_ERROR) {
            CommHandle.logErrCode("Invalid msg with errCode, ", msg);
            return CommUtil.SendState.TMGR_DISPATCH_ERROR;
        }
        return VALID_PACKET;
    }

    // 判断是否末包
    public static boolean isLastPacket(MSGPacketExt msg) {
        // Bit 0x80 of commFlag marks that more packets follow, so a flag of 0x81 is not last and
        // 0x01 is last.
        if ((msg.mheader.commFlag & 0x80) != 0) {
            return false; // 还有后续包
        } else {
            return true; // 末包
        }
    }

    /**
     * Uses the same mapping as checkValidPacket on a raw code: 3 becomes -4 and 4 becomes -5. Any
     * other value, such as 0 or -1, is returned unchanged.
     */
    public static int handleErrorCode(int result) {
        switch (result) {
            case CommUtil.ErrorCode.IMAP_MDP_DISP_ERROR:
                return CommUtil.SendState.MDP_DISPATCH_ERROR;
            case CommUtil.ErrorCode.IMAP_TMGR_DISP_ERROR:
                return CommUtil.SendState.TMGR_DISPATCH_ERROR;
            default:
                return result;
        }
    }
}
