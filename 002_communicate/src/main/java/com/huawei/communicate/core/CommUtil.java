package com.huawei.communicate.core;

import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CommUtil is a tool class for communication.It provides some auxiliary methods
 * for communication.
 */
public final class CommUtil
{
    /**
     * slf4j日志
     */
    private static Logger logger = LoggerFactory.getLogger(CommUtil.class);

    private static final int MAX_UNSIGNED_BYTE = 255;

    /**
     * byte number of Char Variable.
     */
    private static final int CHAR_BYTES_NUM = 2;

    /**
     * byte number of Int Variable.
     */
    private static final int INT_BYTES_NUM = 4;

    /**
     * Byte offset of an Int Variable.
     */
    private static final int ONE_BYTE_BITS = 8;

    private static final int TWO_BYTES_BITS = 16;

    private static final int THREE_BYTES_BITS = 24;

    /**
     * Mark of Valid Packet
     */
    static final int VALID_PACKET = Integer.MIN_VALUE;

    /**
     * Interface for predefined error code of packet
     */
    public interface ErrorCode
    {
        char IMAP_MDP_DISP_ERROR = 0x03;

        char IMAP_TMGR_DISP_ERROR = 0x04;
    }

    /**
     * Value of sending result of MSGPacket.
     */
    public interface SendState
    {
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

    /**
     * Interface for predefined ProcessID.
     */
    public interface ProcessID
    {
        /**
         * used for connect to MDP directly.
         */
        char MDP_PROCESSID = 0x02;
    }

    /**
     * Interface for predefined notify code of TMGR.
     */
    public interface CommNotify
    {
        char UNCONNECTED = 1;
    }

    /**
     * Class for type of MSGPacket.
     */
    public static class MessageType
    {
        public static final byte REQUESTBROADCAST = 0x01;

        public static final byte RESPONSEBROADCAST = 0x02;

        public static final byte REGISTER = 0x03;

        public static final byte RESTART = 0x04;

        public static final byte SENDANSWERFRAME = 0x05;

        public static final byte REQUESTNOTBROADCAST = 0x06;

        public static final byte RESPONSENOTBROADCAST = 0x07;

        public static final byte REQUEST_TUNING_MSG = 0x22;

        public static final byte TIMER = 0x08;

        public static final byte EXIT = 0x09;

        public static final byte SHAKEHAND = 0x10;

        public static final byte RECONNECT = 0x11;

        public static final byte MSG_DISPFAIL_RSP = 0x1b;

        public static final byte MSG_GETRESOURCE = 28;

        public static final byte MSG_SERVER_STATE = 21;

        static String getMsgTypeString(byte msgType)
        {
            String msgTypeStr;
            switch (msgType)
            {
                case REQUESTBROADCAST:
                    msgTypeStr = "REQ_BC";
                    break;
                case RESPONSEBROADCAST:
                    msgTypeStr = "RSP_BC";
                    break;
                case REQUESTNOTBROADCAST:
                    msgTypeStr = "REQ_NBC";
                    break;
                case RESPONSENOTBROADCAST:
                    msgTypeStr = "RSP_NBC";
                    break;
                case REQUEST_TUNING_MSG:
                    msgTypeStr = "REQ_TUN";
                    break;
                case SENDANSWERFRAME:
                    msgTypeStr = "HAND_RSP";
                    break;
                case SHAKEHAND:
                    msgTypeStr = "SHAKEHAND";
                    break;
                case TIMER:
                    msgTypeStr = "TIMER";
                    break;
                case EXIT:
                    msgTypeStr = "EXIT";
                    break;
                case RESTART:
                    msgTypeStr = "RESTART";
                    break;
                case RECONNECT:
                    msgTypeStr = "RECONNECT";
                    break;
                case REGISTER:
                    msgTypeStr = "REG";
                    break;
                case MSG_DISPFAIL_RSP:
                    msgTypeStr = "MSG_DISPFAIL_RSP";
                    break;
                case MSG_GETRESOURCE:
                    msgTypeStr = "MSG_GETRESOURCE";
                    break;
                case MSG_SERVER_STATE:
                    msgTypeStr = "MSG_SERVER_STATE";
                    break;
                default:
                    msgTypeStr = "Not_Define";
                    break;
            }
            return msgTypeStr;
        }

        public static boolean isReqMsg(byte msgType)
        {
            switch (msgType)
            {
                case REQUESTBROADCAST:
                case REQUESTNOTBROADCAST:
                case REQUEST_TUNING_MSG:
                    return true;
                default:
                    return false;
            }
        }

        public static boolean isRspMsg(byte msgType)
        {
            switch (msgType)
            {
                case RESPONSEBROADCAST:
                case RESPONSENOTBROADCAST:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Class for type of SpanStep used when sending data.
     */
    public static class SpanStepType
    {
        public static final byte NONE = 0;

        public static final byte CS = 1;

        public static final byte SR = 2;

        public static final byte SS = 3;

        public static final byte CR = 4;
    }

    /**
     * Class for state of connecting.
     */
    public static class CommState
    {
        public static final byte SOCKET_FAIL = -1;

        public static final byte NOT_REGISTER = -2;

        public static final byte SOCKET_ERROR = -3;

        public static final byte NOT_CONNECT = -4;

        public static final byte NORMAL = 1;

        public static final byte CLOSED = 2;
    }

    // Private constructor, to prohibit generating instances.
    private CommUtil()
    {

    }

    /**
     * Transforms char to two bytes. This transform method is inverse procedure
     * of bytesToChar, with BigEndian byte order. For example: 0x7777 => 0x77
     * 0x77
     * 
     * @param c char to be transform
     * @return two bytes which stand for the char
     * 
     * @see #bytesToChar(byte, byte)
     */
    public static byte[] charToBytes(char c)
    {
        byte[] ret = new byte[CHAR_BYTES_NUM];

        // 0x1122 0x22是低字节
        ret[0] = (byte)(c >> ONE_BYTE_BITS);
        ret[1] = (byte)c;

        return ret;
    }

    /**
     * Transforms two bytes to char. This transform method is inverse procedure
     * of charToBytes, with BigEndian byte order. For example: 0x77 0x77 >>
     * 0x7777
     * 
     * @param high high byte to be transform
     * @param low low byte to be transform
     * @return char
     * 
     * @see #charToBytes(char)
     */
    public static char bytesToChar(byte high, byte low)
    {
        return (char)((((int)(high & 0xff)) << ONE_BYTE_BITS) + (int)(low & 0xff));
    }

    /**
     * Casts a char to a byte, logging a warning if it exceeds 255.
     * @param c char
     * @return byte
     */
    static byte charToUnsignedByte(char c)
    {
        if (c > MAX_UNSIGNED_BYTE)
        {
            logger.warn("Char:" + c + " > 255");
            return (byte)c;
        }

        // len cast to byte
        return (byte)c;
    }

    static char unsignedByteToChar(byte b)
    {
        return (char)(b & 0xff);
    }

    /**
     * Transforms int to four bytes. This transform method is inverse procedure
     * of bytesToInt, with BigEndian byte order. For example: 0x77777777 >>
     * 0x77 0x77 0x77 0x77
     * 
     * @param data int to be transform
     * @return four bytes which stand for the int
     * 
     * @see #bytesToInt(byte[])
     */
    public static byte[] intToBytes(int data)
    {
        byte[] ret = new byte[INT_BYTES_NUM];
        ret[0] = (byte)(data >> THREE_BYTES_BITS);
        ret[1] = (byte)(data >> TWO_BYTES_BITS);
        ret[2] = (byte)(data >> ONE_BYTE_BITS);
        ret[3] = (byte)data;

        return ret;
    }

    /**
     * Transform four bytes to int. This transform method is inverse procedure
     * of intToBytes, with BigEndian byte order. For example: 0x77 0x77 0x77
     * 0x77 >> 0x77777777
     * 
     * @param bytes to be transform
     * @return int
     * @throws IllegalArgumentException if bytes.length != 4
     * 
     * @see #intToBytes(int)
     */
    public static int bytesToInt(byte[] bytes)
    {
        if (bytes.length != INT_BYTES_NUM)
        {
            throw new IllegalArgumentException("bytesToInt(): bytes.length != 4");
        }

        int ret = 0;
        ret = (((int)(bytes[0] & 0xff)) << THREE_BYTES_BITS)
            + (((int)(bytes[1] & 0xff)) << TWO_BYTES_BITS)
            + (((int)(bytes[2] & 0xff)) << ONE_BYTE_BITS)
            + (((int)(bytes[3] & 0xff)));

        return ret;
    }

    /**
     * Checks the validity of a reassembled packet. Using in receiver of
     * sync/async.
     * 
     * @param msg MSGPacket
     * @return VALID_PACKET, or the SendState of the dispatch error
     */
    static int checkValidPacket(MSGPacketExt msg)
    {
        if (msg.mheader.errCode == ErrorCode.IMAP_MDP_DISP_ERROR)
        {
            CommHandle.logErrCode("Invalid msg with errCode, ", msg);

            return SendState.MDP_DISPATCH_ERROR;
        }
        else if (msg.mheader.errCode == ErrorCode.IMAP_TMGR_DISP_ERROR)
        {
            CommHandle.logErrCode("Invalid msg with errCode, ", msg);

            return SendState.TMGR_DISPATCH_ERROR;
        }

        return VALID_PACKET;
    }

    /**
     * It can be used in communication receiver to what is the last msg.
     * @param msg the received {@link MSGPacketExt}
     * @return Whether the given message is the last one. True for last,
     *         otherwise false.
     */
    public static boolean isLastPacket(MSGPacketExt msg)
    {
        // 0x80: more packets follow
        if ((msg.mheader.commFlag & 0x80) != 0)
        {
            return false;
        }

        return true;
    }

    /**
     * 处理error code
     * 
     * @param errCode int
     * @return SendState
     */
    public static int handleErrorCode(int errCode)
    {
        switch (errCode)
        {
            case CommUtil.ErrorCode.IMAP_MDP_DISP_ERROR:
                return CommUtil.SendState.MDP_DISPATCH_ERROR;
            case CommUtil.ErrorCode.IMAP_TMGR_DISP_ERROR:
                return CommUtil.SendState.TMGR_DISPATCH_ERROR;
            default:
                return errCode;
        }

    }

    /** Is the native byte order big-endian or not
     * 
     * @return true if the native byte order is big-endian
     */
    private static boolean isBigEndian()
    {
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
        {
            return true;
        } 
        return false;
    }

    static char ntohs(char in)
    {
        if (isBigEndian())
        {
            return in;
        }

        return bigLittleSwap16(in);
    }

    private static char bigLittleSwap16(char in)
    {
        byte[] bytes = charToBytes(in);
        return bytesToChar(bytes[0], bytes[1]);
    }
}
