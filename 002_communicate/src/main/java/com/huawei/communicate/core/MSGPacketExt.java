/*
 * Builds and parses the wire form of a message: a 43-byte MSGHead, then the body, then an optional
 * extension section announced by bit 0x04 in header byte 24. Parsing goes through the byte[]
 * constructor, which splits header, body and extension. Building goes through toByte, which
 * appends only a token section, or toByteInner, which appends a token block plus the tracker
 * context cut into blocks of at most 255 bytes. Both builders end with updateMSGHeadLen, which
 * patches the length fields of the copied header bytes. The tracker methods read and replace the
 * MrbTrackerContext kept on mheader, and setCurrentTracker is meant to be paired with
 * clearCurrentTracker.
 */
package com.huawei.communicate.core;

import com.huawei.communicate.impl.core.MrbTrackerContext;
import com.huawei.communicate.util.talc.exinfo.MrbTrackerExt;

import java.util.HashMap;
import java.util.Map;

/**
 * 通信数据包处理扩展 包含两部分： MSGHead与包体数据
 *
 */
public class MSGPacketExt {
    /**
     * Framing bytes toByte puts around a token: begin mark, length byte, two flag bytes and end
     * mark, so a 16-byte token takes 21 bytes.
     */
    static final int TOKEN_EXT_SIZE = 0x05;

    static final int APPENDIX_MAGIC_BEGIN = 0xEB;
    static final int APPENDIX_MAGIC_END = 0xED;
    /**
     * Bit in header byte 24 meaning an extension follows the body; the insert methods set it and
     * updateMSGHeadLen clears it when the extension length is zero.
     */
    static final int APPENDIXDATAFLAG = 0x04;

    public MSGHead mheader = null;

    /*
     * 数据部分 不包括连接请求包
     */
    public int dataLength;
    /**
     * Body only, without the extension; null whenever the body is empty.
     */
    private byte[] data;

    /**
     * When false, every tracker method returns at once without touching the context.
     */
    boolean isTrackerAble = true;
    /**
     * Set once endTrackerContext has run, so later end calls are ignored; volatile so a value set
     * on one thread is seen on another.
     */
    volatile boolean isDone = false;

    public MSGPacketExt() {
        mheader = new MSGHead();
        dataLength = 0;
    }

    /**
     * Bytes 0 to 42 are the header and the rest is body followed by any extension. For a 100-byte
     * packet with a 20-byte extension, rdata gets 57 bytes and len becomes 37.
     */
    public MSGPacketExt(byte[] data) {
        MSGHead head = new MSGHead();
        head.fromByte(data);

        byte[] rdata = null;
        int len = 0;

        if (data.length > 43) {
            len = data.length - 43;
            rdata = new byte[len];
            System.arraycopy(data, 43, rdata, 0, len);

            if (head.hasExtendData()) {
                len -= head.getExtendDataLength();
            }
        }
        // Constructor copies at most len bytes, so the extension bytes stay out of the body.
        Constructor(head, rdata, len > 0 ? len : 0);

        // The extension is parsed from the whole remainder, after mheader has been set by
        // Constructor.
        if (head.hasExtendData()) {
            head.parseExtendData(rdata, rdata.length);
        }
    }

    /**
     * 
     * 功能简述: 构造函数
     * 功能详细描述: 产生通信用数据包
     */
    public MSGPacketExt(MSGHead head, byte[] data) {
        this(head, data, data != null ? data.length : 0);
    }

    /**
     * 功能简述: 构造函数
     * 功能详细描述: 产生通信用数据包
     */
    public MSGPacketExt(MSGHead head, byte[] data, int len) {
        Constructor(head, data, len);
    }

    /**
     * Shared by all constructors: rejects a null head, then clamps len to the array size, so len
     * 100 with a 60-byte array keeps 60 bytes. Both branches leave contentLength equal to
     * dataLength, and the body is copied so later changes to the caller's array do not reach this
     * packet.
     */
    public void Constructor(MSGHead head, byte[] data, int len) {
        if (head == null) {
            throw new IllegalArgumentException("MSGHead is null.");
        }

        mheader = head;
        if ((data != null) && (len > 0)) {
            int validLen = (len > data.length) ? data.length : len;
            mheader.contentLength = validLen;

            this.data = new byte[validLen];
            dataLength = validLen;
            System.arraycopy(data, 0, this.data, 0, validLen);
        } else {
            mheader.contentLength = 0;
            this.data = null;
            dataLength = 0;
        }
    }

    /**
     * Bytes 27 and 28 get the last two bytes of CommUtil.intToBytes of the extension length; bytes
     * 37 to 40 get all four bytes of contentLength + 2 + extension length. With contentLength 10
     * and a 21-byte token section the value is 33.
     */
    private void updateMSGHeadLen(byte[] packetBytes, int extendDataLength) {
        byte[] extLen = CommUtil.intToBytes(extendDataLength);
        packetBytes[27] = extLen[2];
        packetBytes[27 + 1] = extLen[3];

        byte[] lendata = CommUtil.intToBytes(mheader.contentLength + 2 + extendDataLength);
        packetBytes[37] = lendata[0];
        packetBytes[37 + 1] = lendata[1];
        packetBytes[37 + 2] = lendata[2];
        packetBytes[37 + 3] = lendata[3];

        // With no extension the flag bit copied from mheader is cleared, so the header never
        // announces a section that was not written.
        if (extendDataLength <= 0) {
            packetBytes[24] &= (~APPENDIXDATAFLAG);
        }
    }

    /**
     * 功能简述: 数据打包 功能详细描述: 根据原始的数据文件产生通信用的数据包 注意:
     * Token扩展段由起始标志0xEB、Token值、Token长度、两个标志字节(0x01, 0x01)和结束标志0xED组成，
     * 共计Token长度+TOKEN_EXT_SIZE
     */
    public byte[] toByte() {
        byte[] token = mheader.getTokenByte();
        int tokenTotalLen = token == null ? 0 : token.length + TOKEN_EXT_SIZE;

        // The body starts at offset 43, and insertTokenData writes the token section at 43 +
        // contentLength.
        byte[] packetBytes = new byte[mheader.contentLength + 43 + tokenTotalLen];
        System.arraycopy(mheader.toByte(), 0, packetBytes, 0, 43);
        if ((data != null) && (data.length > 0)) {
            System.arraycopy(data, 0, packetBytes, 43, data.length);
        }

        if (tokenTotalLen > 0) {
            insertTokenData(packetBytes);
        }

        // Runs even without a token so the length fields and the flag bit always match what was
        // written.
        updateMSGHeadLen(packetBytes, tokenTotalLen);

        return packetBytes;
    }

    /**
     * Reads the token again from mheader, so it must not change between the sizing in toByte and
     * this call.
     */
    private void insertTokenData(byte[] packetBytes) {
        int tokenBeginPos = mheader.contentLength + 43;

        packetBytes[tokenBeginPos] = (byte) APPENDIX_MAGIC_BEGIN; // token数据段起始标志0xEB
        byte[] token = mheader.getTokenByte();
        System.arraycopy(token, 0, packetBytes, tokenBeginPos + 1, token.length); // token
                                                                                  // 值
        packetBytes[tokenBeginPos + token.length + 0x01] = (byte) token.length; // token
                                                                                // 余下长度
        packetBytes[tokenBeginPos + token.length + 0x02] = 1; // token 数据类型
        packetBytes[tokenBeginPos + token.length + 0x03] = 1; // 标志1
        packetBytes[tokenBeginPos + token.length + 0x04] = (byte) APPENDIX_MAGIC_END; // token
                                                                                      // 数据结束标志0xED

        packetBytes[24] |= APPENDIXDATAFLAG;
    }

    /**
     *
     * 功能简述: 数据打包
     * 功能详细描述: 根据原始的数据文件产生通信用的数据包
     */
    public byte[] toByteInner() {

        // 取Token信息
        byte[] token = mheader.getTokenByte();
        int tokenLen = token == null ? 0 : token.length;
        int tokenBlock = tokenLen > 0 ? 1 : 0;

        // 取收发包跟踪信息
        MrbTrackerContext trackerContext = mheader.getMrbTrackerContext();
        byte[] tracker = trackerContext == null ? null : trackerContext.toByte();
        // Tracker bytes are split into (trackerLen - 1) / 255 + 1 blocks: 300 bytes give 2 blocks,
        // 255 bytes give 1.
        int trackerLen = tracker == null ? 0 : tracker.length;

        // 把追踪信息拆成多个数据段，每个数据段最大255个byte
        int trackerBlocks = trackerLen > 0 ? (trackerLen - 1) / 0xFF + 1 : 0;

        // 如有追踪上下文信息，计算追踪上下文信息清除标志的长度和数据块数
        int trackerBlocksNumLen = (tracker == null) ? 0 : 1; // 块数, 占1个byte
        // With a tracker, one more 3-byte block is reserved for the block-count entry typed 0x0A.
        int trackerBlocksNum = (tracker == null) ? 0 : 1; // 清除标志, 占1个byte

        // Extend数据块总数
        int blocks = tokenBlock + trackerBlocks;
        // Extend数据总长度
        int extTotalLen = (blocks == 0) ? 0
                : (3 // 起始标志0xEB、块数和结束标志0xED的总长度
                        + tokenLen + tokenBlock * 2 // Token的数据大小 Token+Token长度+数据类型
                        + trackerLen + trackerBlocks * 2 // 所有追踪数据块的总长度
                                                         // 追踪信息长度+数据长度+数据类型
                        + trackerBlocksNumLen + trackerBlocksNum * 2); // 如有追踪上下文信息，追踪上下文信息清除标志的长度
                                                                       // 块数+长度+数据类型
        byte[] packetBytes = new byte[mheader.contentLength + 43 + extTotalLen];
        // For a 16-byte token and 300 tracker bytes the extension is 3 + 16 + 2 + 300 + 4 + 1 + 2
        // = 328 bytes, exactly what insertExtendDataInner fills.
        System.arraycopy(mheader.toByte(), 0, packetBytes, 0, 43);
        if ((data != null) && (data.length > 0)) {
            System.arraycopy(data, 0, packetBytes, 43, data.length);
        }

        if (extTotalLen > 0) {
            insertExtendDataInner(packetBytes, token, tokenLen, tokenBlock, tracker, trackerLen, trackerBlocks,
                    extTotalLen);
        }

        updateMSGHeadLen(packetBytes, extTotalLen);

        return packetBytes;
    }

    /**
     * Writes 0xEB, then each block as data, length byte and type byte (1 token, 0x0B tracker, 0x0A
     * block count), then the total block count and 0xED, and sets the extension flag bit.
     */
    private void insertExtendDataInner(byte[] packetBytes, byte[] token, int tokenLen, int tokenBlock, byte[] tracker,
                               int trackerLen, int trackerBlocks, int extTotalLen) {
        int i, len, pos;
        int extendBeginPos = mheader.contentLength + 43;
        pos = 0;
        packetBytes[extendBeginPos] = (byte) APPENDIX_MAGIC_BEGIN; // 扩展数据段起始标志0xEB

        // 填充Token
        pos++;
        if ((token != null) && (tokenLen > 0)) {
            System.arraycopy(token, 0, packetBytes, extendBeginPos + pos, tokenLen); // token值
            packetBytes[extendBeginPos + pos + tokenLen] = (byte) tokenLen; // token长度
            packetBytes[extendBeginPos + pos + tokenLen + 1] = 0x01; // 数据类型1(Token)
                                                                     // 及长度标志，长度不超过255
            pos += tokenLen + 2;
        }

        // 填充追踪上下文信息
        if ((tracker != null) && (trackerLen > 0)) {

            // 第一个追踪数据段
            len = trackerLen - (trackerBlocks - 1) * 0xFF; // 余数数据包，最多255个byte
            // The tracker goes tail first: with 300 bytes and two blocks, bytes 255 to 299 (45
            // bytes) form the first block.
            int spos = trackerLen - len; // 起始位置
            System.arraycopy(tracker, spos, packetBytes, extendBeginPos + pos, len); // 追踪数据(余数)
            packetBytes[extendBeginPos + pos + len] = (byte) len; // 数据长度
            packetBytes[extendBeginPos + pos + len + 0x01] = 0x0B; // 数据类型11(追踪数据类型)
            pos += len + 2;

            // 填充其它追踪数据段，如果有
            for (i = trackerBlocks - 1; i > 0; --i) {
                len = 0xFF; // 数据包最多255个byte
                // Full blocks follow in descending order, so with three blocks spos is 255 then 0.
                spos = (i - 1) * 0xFF;
                System.arraycopy(tracker, spos, packetBytes, extendBeginPos + pos, len); // 追踪数据
                packetBytes[extendBeginPos + pos + len] = (byte) len; // 数据长度
                packetBytes[extendBeginPos + pos + len + 0x01] = 0x0B; // 数据类型11(追踪数据类型)
                pos += len + 2;
            }

            len = 1;
            // One data byte holding the tracker block count, length 1 and type 0x0A, filling the 3
            // bytes reserved by trackerBlocksNumLen and trackerBlocksNum.
            packetBytes[extendBeginPos + pos] = (byte) (trackerBlocks); // 追踪数据段的数量
            packetBytes[extendBeginPos + pos + len] = (byte) len; // 数字长度
            packetBytes[extendBeginPos + pos + len + 1] = 0x0A; // 数据类型10(清除数据标志)
            pos += len + 2;

        }
        // Token block, tracker blocks, plus one for the count entry when a tracker is present: a
        // token and two tracker blocks give 1 + 2 + 1 = 4.
        packetBytes[extendBeginPos + pos] = (byte) (tokenBlock + trackerBlocks
                + ((trackerBlocks == 0) ? 0 : 1));
        packetBytes[extendBeginPos + pos + 1] = (byte) APPENDIX_MAGIC_END; // 扩展
                                                                           // 数据结束标志0xED

        packetBytes[24] |= APPENDIXDATAFLAG;
    }

    /** 功能简述: 获取字节数据包数据
     * @return byte[] 
     */
    public byte[] getData() {
        // Returns a copy so callers cannot change the stored body.
        return (data == null) ? null : data.clone();
    }

    /** 功能简述: 获得数据包长度
     * @return int 
     */
    public int length() {
        // Counts header and body only; the extension added by toByte or toByteInner is not
        // included.
        return (data != null) ? (43 + data.length) : 43;
    }

    /** 功能简述: 命令码
     * @return int 
     */
    public int getCmdCode() {
        return ((mheader == null) ? 0 : mheader.cmdCode);
    }


    /** 功能简述: 追踪ID: TraceID + SpanID + A位 + B位传递
     * 功能详细描述: 设置当前线程的调用追踪主键，调用完成后要调用clearCurrentTracker()方法清除当前追踪信息
     */
    public void setCurrentTracker() {
        if (!isTrackerAble) {
            return;
        }

        MrbTrackerContext context = mheader.getMrbTrackerContext();
        if (context == null) {
            return;
        }

        // A位透传
        context.setCurrentTracker(context.getTraceID(), context.getSpanID());

        // An existing MrbTrackerExt map is left as is; only when none exists is a new one filled
        // with the five x- keys from this packet's context.
        Map<String, String> contexts = MrbTrackerExt.getInstance().getCurrentContext();
        if (contexts != null) {
            return;
        }
        // B位传递
        contexts = new HashMap<>(5);
        // 设置traceID
        contexts.put("x-trace-id", context.getTraceID());
        // 设置spanID
        contexts.put("x-span-id", context.getSpanID());
        // 设置parentID
        contexts.put("x-parent-id", context.getParentID());
        // 设置solutionVersion
        contexts.put("x-solution-version", context.getSolutionVersion());
        // 设置solutionOrg
        contexts.put("x-solution-org", context.getSolutionOrg());
        MrbTrackerExt.getInstance().setCurrentContext(contexts);
    }

    /** 功能简述: 清除追踪ID: TraceID + SpanID
     * 功能详细描述: 收发包完成后，要清除追踪ID，不然会影响其它无关位置对客户端追踪ID的设定
     */
    public void clearCurrentTracker() {
        if (!isTrackerAble) {
            return;
        }

        MrbTrackerContext context = mheader.getMrbTrackerContext();
        if (context == null) {
            return;
        }

        // The MrbTrackerExt map is cleared even when setCurrentTracker kept a map that was already
        // there.
        context.clearCurrentTracker();
        MrbTrackerExt.getInstance().clearCurrentContext();
        return;
    }

    /** 功能简述: 收发包跟踪记录
     * @param isClient 是不是Client端
     * @param path 调用URI
     * @param append 附加数据
     * @param timeout 等待返回的最大时间
     * @return MrbTrackerContext 
     */
    public MrbTrackerContext beginTrackerContext(boolean isClient, String path, String append, int timeout) {
        if (!isTrackerAble) {
            return null;
        }

        // A context already on the header is reused with its trace and span IDs; otherwise a new
        // one is created and stored back on mheader.
        MrbTrackerContext context = mheader.getMrbTrackerContext();
        if (context == null) {
            context = new MrbTrackerContext();
        }

        // The label is path plus command code: path /query with cmdCode 12 gives /query:12; a null
        // path makes StringBuilder throw NullPointerException.
        StringBuilder sb = new StringBuilder(path);
        sb.append(":").append(mheader.cmdCode);
        context.setTraceTimeout(timeout);
        context.beginTrackerContext(isClient, context.getTraceID(), context.getSpanID(),
                sb.toString(), append);
        mheader.setMrbTrackerContext(context);

        return getMrbTrackerContext();
    }

    /** 功能简述: 设置调用链结束
     * @param result 是否收发包成功
     * @param resultCode 收发包结果码
     */
    public void endTrackerContext(boolean result, int resultCode) {
        if (!isTrackerAble) {
            return;
        }
        // Only the first call reaches the context; a packet with no context is still marked done.
        if (isDone) {
            return;
        }

        MrbTrackerContext context = mheader.getMrbTrackerContext();
        if (context == null) {
            isDone = true;
            return;
        }

        context.endTrackerContext(result, resultCode);
        isDone = true;
    }

    /** 功能简述: 设置追踪上下文
     * @param context 追踪上下文
     */
    public void setTrackerContext(MrbTrackerContext context) {
        mheader.setMrbTrackerContext(context);
    }

    /** 功能简述: 取MrbTrackerContext值
     * @return MrbTrackerContext 
     */
    public MrbTrackerContext getMrbTrackerContext() {
        return mheader.getMrbTrackerContext();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(mheader.toString());
        buf.append("; dataLength=").append(dataLength);
        return buf.toString();
    }

    public void setIsTrackerAble(boolean isTrackerAble) {
        this.isTrackerAble = isTrackerAble;
    }

    public boolean getIsTrackerAble() {
        return this.isTrackerAble;
    }
}
