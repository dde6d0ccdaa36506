/*
 * Represents the fixed 43-byte header of a message and the optional extension items at the tail of
 * its body. toByte writes the header fields into a 43-byte array at fixed offsets, and fromByte
 * reads them back from the same offsets. fromByte also takes the sequence number, the extension
 * flag and the extension length from the commFlag and reserved bytes. fromByte clears any token
 * and tracker context, so parseExtendData has to be called afterwards with the body to fill them
 * in. The token and the tracker context can also be set directly, and getSenderIP prefers the IP
 * carried in the token over senderProcIP.
 */
package com.huawei.communicate.core;

import com.huawei.communicate.impl.core.MrbTrackerContext;
import com.huawei.communicate.util.TokenUtilComm;

import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

/**
 * 定义消息头
 */

public class MSGHead implements Cloneable {
    public static final char INIT_VALUE = 0x00; // 一些没有使用的字段的初始化的值
    /**
     * Total header size; it matches the last offset toByte writes, receiverModule at byte 42.
     */
    public static final int HEAD_LEN = 43;
    static final int TOKEN_EXTTYPE = 1; // token的扩展类型是1
    static final int TRACKER_COUNT_EXTTYPE = 10;
    static final int TRACKER_CONTEXT_EXTTYPE = 11;
    /**
     * Parsing of extension items starts this many bytes before the end of the body.
     */
    static final int APPENDIX_EXT_SIZE = 3; // 需要从 extend 中减掉的长度
    /**
     * Each extension item carries two bytes besides its content: a length byte and then a type
     * byte.
     */
    static final int APPENDIX_BLOCK_EXT_SIZE = 2;  //外面一个TRACKER_COUNT_EXTTYPE，里面TRACKER_CONTEXT_EXTTYPE类型的追加项
    static final int APPENDIX_BLOCK_MAX_SIZE = 255; // 包括外面的TRACKER_COUNT_EXTTYPE也受限于单个 extend_len 的255上限

    public byte protocolVer;
    public int senderProcIP;
    public char senderDeskID; // 发送者操作桌面 （本机为0）
    public char receiverDeskID; // 接收者操作桌面
    public char senderProcHandle; // 发送者进程句柄 为0时检索自身
    public char receiverProcHandle; // 接段进程句柄 为0，发给自己的代理人
    public char senderProcID; // 发送者进程标识 为0时检索目录
    public char receiverProcID; // 接收者进程标识
    public int cmdCode;
    public byte msgType;
    public char errCode;
    public byte commFlag;
    public byte[] reserved; // 保留位
    public char SN; // 消息顺序号
    public char senderCmdHandle; // 发送命令句柄
    public char cmdHandle; // 接收命令句柄
    public int contentLength; // 消息体中的数据
    public byte senderModule;
    public byte receiverModule;
    /**
     * containExtendData and extendDataLength are filled only by fromByte; on a header built for
     * sending the length stays -1.
     */
    private boolean containExtendData = false; // 包含拓展数据
    private int extendDataLength = -1; // 拓展数据长度
    private boolean hasToken = false; // 是否有token
    private byte[] token;  //  访问流程的时候，发送端的IP，和收到的包中TK字段内的IP相同
    private MrbTrackerContext trackerContext = null;  //追加的上下文
    private boolean hasTrackerContext = false;

    static final int PROTOCOL_COMMON = 10;
    static final int PROTOCOL_EXT = 11;
    static final int RESERVED_LEN = 8;
    static final int MODULE_LEN = 2;
    static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * A new header uses protocol version 10 and an all-zero 8-byte reserved block.
     */
    public MSGHead() {
        this.protocolVer = PROTOCOL_COMMON; //默认使用10，有拓展数据的时候设置成11
        this.reserved = new byte[RESERVED_LEN];
    }

    /**
     * Byte offsets: 0 version, 1–4 senderProcIP, 5–16 the six 2-byte desk, handle and process IDs
     * in field order, 17–20 cmdCode, 21 msgType, 22–23 errCode, 24 commFlag, 25–32 reserved, 33–34
     * senderCmdHandle, 35–36 cmdHandle, 37–40 length, 41 senderModule, 42 receiverModule. The SN
     * field itself is not written; only what is already in reserved goes out.
     */
    public byte[] toByte() {
        byte[] data = new byte[HEAD_LEN];
        byte[] tmp;

        data[0] = this.protocolVer;
        tmp = CommUtil.intToBytes(this.senderProcIP);
        data[1] = tmp[0];
        data[2] = tmp[1];
        data[3] = tmp[2];
        data[4] = tmp[3];
        tmp = CommUtil.charToBytes(this.senderDeskID);
        data[5] = tmp[0];
        data[6] = tmp[1];

        tmp = CommUtil.charToBytes(this.receiverDeskID);
        data[7] = tmp[0];
        data[8] = tmp[1];

        tmp = CommUtil.charToBytes(this.senderProcHandle);
        data[9] = tmp[0];
        data[10] = tmp[1];

        tmp = CommUtil.charToBytes(this.receiverProcHandle);
        data[11] = tmp[0];
        data[12] = tmp[1];

        tmp = CommUtil.charToBytes(this.senderProcID);
        data[13] = tmp[0];
        data[14] = tmp[1];

        tmp = CommUtil.charToBytes(this.receiverProcID);
        data[15] = tmp[0];
        data[16] = tmp[1];


        tmp = CommUtil.intToBytes(this.cmdCode);
        data[17] = tmp[0];
        data[18] = tmp[1];
        data[19] = tmp[2];
        data[20] = tmp[3];
        data[21] = this.msgType;

        tmp = CommUtil.charToBytes(this.errCode);
        data[22] = tmp[0];
        data[23] = tmp[1];

        data[24] = this.commFlag;
        System.arraycopy(this.reserved, 0, data, 25, RESERVED_LEN);

        tmp = CommUtil.charToBytes(this.senderCmdHandle);
        data[33] = tmp[0];
        data[34] = tmp[1];

        tmp = CommUtil.charToBytes(this.cmdHandle);
        data[35] = tmp[0];
        data[36] = tmp[1];

        // The wire length counts the two module bytes, so a 100-byte body is sent as 102; fromByte
        // subtracts them again.
        tmp = CommUtil.intToBytes(this.contentLength + MODULE_LEN);//包含了一个字节模块发送位，一个字节模块接收位
        data[37] = tmp[0];
        data[38] = tmp[1];
        data[39] = tmp[2];
        data[40] = tmp[3];

        data[41] = this.senderModule;
        data[42] = this.receiverModule;

        return data;
    }

    /**
     * Only the first 43 bytes are read, and a shorter array is rejected with its content in the
     * exception message. The object can be reused, since every field, extension state included, is
     * overwritten.
     */
    public void fromByte(byte[] data) throws IllegalArgumentException {
        if (data.length < HEAD_LEN) {
            throw new IllegalArgumentException("invalid length of MSG:" +
                    new String(data, StandardCharsets.UTF_8));
        }
        int i = 0;
        byte[] bytes = new byte[4];

        this.protocolVer = data[i];
        //senderProcIP
        System.arraycopy(data, 1, bytes, 0, 4);
        this.senderProcIP = CommUtil.bytesToInt(bytes);

        this.senderDeskID = CommUtil.bytesToChar(data[5], data[6]);
        this.receiverDeskID = CommUtil.bytesToChar(data[7], data[8]);
        this.senderProcHandle = CommUtil.bytesToChar(data[9], data[10]);
        this.receiverProcHandle = CommUtil.bytesToChar(data[11], data[12]);

        this.senderProcID = CommUtil.bytesToChar(data[13], data[14]);
        this.receiverProcID = CommUtil.bytesToChar(data[15], data[16]);

        //cmdcode
        System.arraycopy(data, 17, bytes, 0, 4);
        this.cmdCode = CommUtil.bytesToInt(bytes);

        this.msgType = data[21];

        this.errCode = CommUtil.bytesToChar(data[22], data[23]);

        this.commFlag = data[24];

        System.arraycopy(data, 25, this.reserved, 0, RESERVED_LEN);
        // SN has no slot of its own on the wire: it comes from the first two reserved bytes,
        // passed through ntohs.
        this.SN = CommUtil.ntohs(CommUtil.bytesToChar(this.reserved[0], this.reserved[1]));

        this.senderCmdHandle =  CommUtil.bytesToChar(data[33], data[34]) ;
        this.cmdHandle = CommUtil.bytesToChar(data[35], data[36]);

        System.arraycopy(data, 37, bytes, 0, 4);
        this.contentLength = CommUtil.bytesToInt(bytes) - MODULE_LEN;//包含了1个字节模块发送位，一个字节模块接收位

        this.senderModule = data[41];
        this.receiverModule = data[42];

        // Extension data is signalled by bit 0x04 of commFlag, so commFlag 0x05 sets it and 0x03
        // does not. Its length comes from reserved bytes 2–3.
        this.containExtendData = (4 & this.commFlag) > 0;
        this.extendDataLength = CommUtil.bytesToChar(this.reserved[2], this.reserved[3]);
        //从包里面拿到了extratdata的信息，不能在这里解析，因为有可能不是前面完整的消息

        this.token = null;
        // Clears extension results left from an earlier message; parseExtendData refills them once
        // the body is available.
        this.hasToken = false;

        this.trackerContext = null;
        this.hasTrackerContext = false;
    }

    /**
     * 是否包含扩展数据
     *
     * @return boolean
     */
    public boolean hasExtendData() {
        return this.containExtendData;
    }

    /**
     * Walks the extension items backwards from the end of the body. Each item is laid out as
     * content, then one length byte, then one type byte. idx points at a type byte and moves to
     * the previous item's type byte by skipping the content plus those two bytes. If the body is
     * shorter than the announced extension length, nothing is parsed and both flags are cleared.
     */
    public void parseExtendData(byte[] data, int contentLength) {
        if (contentLength < this.extendDataLength) {
            this.hasToken = false;
            this.hasTrackerContext = false;
            return;
        }

        int idx = contentLength - APPENDIX_EXT_SIZE;
        int trackerBlocks = 0; //这里的block是tracker的byte[]
        int indexTracker = 0;

        byte[][] contexts = null;
        byte[] context;
        int totalContext = 0; //所有block的tracker加起来是多少

        // 从尾部向前逐个解析扩展项：每项末尾是类型字节，前面是长度字节，再前面是内容
        int coutenLen;
        // Example: with contentLength 30 and extendDataLength 12, idx starts at 27. A token item
        // with length 4 at byte 26 takes bytes 22–25, and idx then drops to 27 − 6 = 21. The walk
        // stops when idx falls below 2 or below the start of the extension area, 30 − 12 = 18.
        for (; idx > APPENDIX_BLOCK_EXT_SIZE - 1 && idx >= contentLength - this.extendDataLength; idx -= coutenLen + APPENDIX_BLOCK_EXT_SIZE) {
            int type = CommUtil.unsignedByteToChar(data[idx]);
            coutenLen = CommUtil.unsignedByteToChar(data[idx - 1]);
            if (type == TOKEN_EXTTYPE) { // token
                this.token = new byte[coutenLen];
                // An item's content ends just before its length byte, so it starts at idx − 1 −
                // length.
                System.arraycopy(data, idx - 1 - this.token.length, this.token, 0, this.token.length);
                this.hasToken = true;
            } else if (type == TRACKER_COUNT_EXTTYPE) {
                // The first content byte of the count item gives the number of tracker blocks.
                // Only context items met after this in the backward walk are kept, which means
                // those lying before it in the body. A count of zero leaves contexts unallocated.
                trackerBlocks = CommUtil.unsignedByteToChar(data[idx - 1 - coutenLen]);
                if (trackerBlocks > 0) {
                    contexts = new byte[trackerBlocks][];
                }
            } else if (type == TRACKER_CONTEXT_EXTTYPE) {
                // Context items met before a positive count are skipped; the loop step still moves
                // past them because coutenLen was already read.
                if (trackerBlocks <= 0) {
                    continue;
                }
                contexts[indexTracker] = new byte[coutenLen];
                totalContext += coutenLen;
                System.arraycopy(data, idx - 1 - contexts[indexTracker].length, contexts[indexTracker], 0, contexts[indexTracker].length);
                indexTracker++;
            }
        }

        //追加的tracker上下文，如果使用byte[][]不方便，在一个方法里面尽量不管跟外面交互,把真实的byte[]再拷贝一遍
        if (contexts != null && totalContext > 0) {
            // Blocks are joined in the order they were met, from the end of the body backwards,
            // and the joined bytes are parsed as one tracker context. hasTrackerContext then
            // reflects whether that parse returned an object.
            context = new byte[totalContext];
            int pos = 0;
            for (int i = 0; i < contexts.length; i++) {
                System.arraycopy(contexts[i], 0, context, pos, contexts[i].length);
                pos += contexts[i].length;
            }
            this.trackerContext = MrbTrackerContext.fromByte(context);
            this.hasTrackerContext = (this.trackerContext != null);
        }
    }

    /**
     * 是否包含trakcer请求token
     *
     * @return boolean
     */
    public boolean hasToken() {
        return this.hasToken;
    }

    /**
     * 返回当前消息中put的expand内容byte
     *
     * @return byte[]
     */
    public byte[] getTokenByte() {
        // Returns a copy, so callers cannot change the stored token.
        return this.token == null ? null : this.token.clone();
    }

    /**
     * 返回当前消息中get/put的expand内容string
     *
     * @return String
     */
    public String getTokenString() {
        return this.token != null ? new String(this.token, StandardCharsets.UTF_8) : null;
    }

    /**
     * 设置当前消息中的expand内容
     *
     * @param expand 字节数组形式的expand
     */
    public void setToken(byte[] expand) {
        // Stores a copy, so later changes to the caller's array do not reach this header; null
        // clears both the token and hasToken.
        this.token = expand == null ? null : expand.clone();
        this.hasToken = this.token != null;
    }

    /**
     * IP转换未int形式的
     *
     * @param strIP IP地址
     * @return int
     */
    static int ipTolong(String strIP) {
        int iIP = 0; //  用来存放转换结果
        int iCount;
        String s;

        StringTokenizer st = new StringTokenizer(strIP, ".");
        iCount = st.countTokens();

        for (int i = 0; i < iCount; i++) {
            s = st.nextToken().trim();
            iIP |= Integer.parseInt(s);
            if (i == iCount - 1) { // 如果是最后一个token，直接跳出
                break;
            }
            iIP <<= 8; // 左移8位，腾出位置放置下一个节
        }
        return iIP;
    }

    /**
     * 返回TOKEN中的senderIP，如果没有戳中TOKEN，返回的是int形式的senderProcIP
     *
     * @return int
     */
    public int getSenderIP() {
        // A token takes priority: its terminal IP string is converted with ipTolong; otherwise
        // senderProcIP is returned unchanged.
        if (this.token != null) {
            return ipTolong(TokenUtilComm.getTokenTerminalIP(this.token));
        }
        return this.senderProcIP;
    }

    /**
     * 设置当前消息中的TrackerContext
     * @param context tracker上下文
     */
    public void setMrbTrackerContext(MrbTrackerContext context){
        this.trackerContext = context;
        this.hasTrackerContext = this.trackerContext != null;
    }

    /**
     * 获取当前消息中的TrackerContext
     * @return tracker上下文
     */
    public MrbTrackerContext getMrbTrackerContext(){
        return this.trackerContext;
    }

    /**
     * MSG转换成为字符串，日志输出使用
     * @return 字符串形式的消息头
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(" CMD=");
        buf.append(this.cmdCode);
        buf.append("; VER=");
        buf.append(this.protocolVer);
        buf.append("; MSGType=");
        buf.append(CommUtil.MessageType.getMsgTypeString(this.msgType));
        // SN appears only when non-zero, and the extension part only when fromByte found bit 0x04
        // set.
        if (this.SN > 0) {
            buf.append("; SN=");
            buf.append((int) this.SN);
        }
        buf.append("; LEN=");
        buf.append(this.contentLength);
        buf.append("; ERR=");
        buf.append((int) this.errCode);
        buf.append("; FLG=");
        buf.append(this.commFlag);

        buf.append(" [SPID=");
        buf.append((int) this.senderProcID);
        buf.append("; SCH=");
        buf.append((int) this.senderCmdHandle);
        buf.append("; SPH=");
        buf.append((int) this.senderProcHandle);
        buf.append("; SM=");
        buf.append(this.senderModule);
        buf.append(']');

        buf.append(" [RPID=");
        buf.append((int) this.receiverProcID);
        buf.append("; RCH=");
        buf.append((int) this.cmdHandle);
        buf.append("; RPH=");
        buf.append((int) this.receiverProcHandle);
        buf.append("; RM=");
        buf.append(this.receiverModule);
        buf.append(']');

        //extend
        if (this.hasExtendData()) {
            buf.append("; [extend data len=");
            buf.append(this.getExtendDataLength());

            if (this.hasToken && token != null) {
                buf.append("; token byte len=");
                buf.append(this.token.length);
            }

            if (this.hasTrackerContext && trackerContext != null) {
                buf.append("; tracker context=");
                buf.append(trackerContext.toString());
            }
            buf.append("]");
        }

        return buf.toString();
    }

    /**
     * clone方法什么都没干，只是要把这个方法干成public
     *
     * @return Object
     * @throws CloneNotSupportedException 不支持直接clone方法
     */
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the reserved and token arrays and
        // the tracker context with this header.
        return super.clone();
    }

    /**
     * Stays -1 until fromByte has run; after that it holds the value of reserved bytes 2–3.
     */
    public int getExtendDataLength() {
        return extendDataLength;
    }

}
