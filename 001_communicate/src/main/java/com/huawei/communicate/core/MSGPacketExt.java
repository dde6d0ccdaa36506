/*
 * Pairs a MSGHead with a body it owns and produces the full wire bytes, header first. The
 * constructors copy the body and write its length into the header's contentLength, which toByte
 * later uses to size the output, so header and body lengths agree when a packet is built this way.
 */
package com.huawei.communicate.core;

/**
 * 报文包扩展类.
 *
 */
public class MSGPacketExt {
    /**
     * 报文头.
     */
    public MSGHead mheader;

    /**
     * 数据长度.
     */
    public int dataLength;

    /**
     * 数据.
     */
    private byte[] data;

    /**
     * 构造函数.
     */
    public MSGPacketExt() {
        // The empty packet has no body and a header with default values.
        mheader = new MSGHead();
        dataLength = 0;
    }

    /**
     * 构造函数.
     * @param head MSGHead
     * @param dat byte[]
     */
    public MSGPacketExt(MSGHead head, byte[] dat) {
        // A null body passes length 0, which gives an empty packet.
        this(head, dat, (null != dat) ? dat.length : 0);
    }

    /**
     * 构造函数.
     * @param head MSGHead
     * @param dat byte[]
     * @param len int
     */
    public MSGPacketExt(MSGHead head, byte[] dat, int len) {
        if (head == null) {
            throw new IllegalArgumentException("MSGHead is null.");
        }
        // The given head is kept, not copied, and its contentLength is overwritten below.
        mheader = head;

        if (dat == null || len <= 0) {
            mheader.contentLength = 0;
            this.data = null;
            dataLength = 0;
        } else {
            // A len beyond the array is clamped: len 100 with a 60-byte array copies 60 bytes.
            int validLen = (len <= dat.length) ? len : dat.length;
            mheader.contentLength = validLen;
            this.data = new byte[validLen];
            dataLength = validLen;
            System.arraycopy(dat, 0, this.data, 0, validLen);
        }
    }

    /**
	 * 返回byte数组（报文头加包体）.
	 * @return byte[]
	 */
    public byte[] toByte() {
        // Sized from mheader.contentLength, so the body copied below must fit in that many bytes.
        byte[] buf = new byte[MSGHead.HEAD_LEN + mheader.contentLength];
        byte[] hhh = mheader.toByte();
        //byte[]内数据拷贝到目标字节数组
        System.arraycopy(hhh, 0, buf, 0, MSGHead.HEAD_LEN);
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, buf, MSGHead.HEAD_LEN, data.length);
        }
        return buf;
    }

    /**
     * 获取包体.
     * @return byte[]
     */
    public byte[] getData() {
        // Returns the internal array itself, so changes made by the caller show up in later toByte
        // calls.
        return data;
    }

    /**
     * 清空包体.
     */
    public void clearData() {
        data = null;
        dataLength = 0;
    }

    /**
     * 获取长度(含MSG报文头).
     * @return int
     */
    public int length() {
        if (data != null) {
            return MSGHead.HEAD_LEN + data.length;
        } else {
            return MSGHead.HEAD_LEN;
        }
    }

    /**
     * 获取命令号.
     * @return int
     */
    public int getCmdCode() {
        if (mheader == null) {
            return 0;
        }
        return mheader.cmdCode;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(mheader.toString());
        buf.append("dataLength=");
        buf.append(dataLength);
        return buf.toString();
    }
}
