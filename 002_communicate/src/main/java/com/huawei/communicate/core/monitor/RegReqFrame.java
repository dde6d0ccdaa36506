/*
 * Builds the fixed 20-byte registration request sent to MDP. The caller sets the public fields
 * directly, and toByte then packs them at fixed offsets.
 */
package com.huawei.communicate.core.monitor;

import com.huawei.communicate.core.CommUtil;

public class RegReqFrame {

    /**
     * NMLD发送给MDP的消息帧头总长度
     */
    public static final int REG_FRAME_LEN = 20;

    /**
     * 注册类型
     */
    public byte regType;

    /**
     * 发送方的进程ID
     */
    public char senderProcID;

    /**
     * 发送方的处理机号
     */
    public char senderDeskID;

    /**
     * 发送方的进程句柄
     */
    public char senderProcHandle;

    /**
     * 接收方的进程ID
     */
    public char receiverProcID;

    /**
     * 接收方的处理机号
     */
    public char receiverDeskID;

    /**
     * 接收方的进程句柄
     */
    public char receiverProcHandle;

    /**
     * 过滤条件：访问的接收方模块
     */
    public byte visterRecvModule;

    /**
     * 过滤条件：访问的接收方模块句柄
     */
    public char visterRecvCmdHandle;

    /**
     * 过滤命令码
     */
    public int cmdCode;

    /**
     * 转换成字节数组，进行网络传输，按照网络字节序进行字节数据的转换
     */
    public byte[] toByte() {
        // Layout is byte 0 regType, bytes 1–12 the six sender and receiver chars at two bytes
        // each, byte 13 visterRecvModule, bytes 14–15 visterRecvCmdHandle and bytes 16–19 cmdCode,
        // giving 1+12+1+2+4 = 20 = REG_FRAME_LEN.
        byte[] data = new byte[REG_FRAME_LEN];

        data[0] = regType;

        // Each char field takes the first two bytes CommUtil.charToBytes returns, in that order,
        // so the byte order on the wire follows that helper.
        byte[] bytes = CommUtil.charToBytes(senderProcID);
        data[1] = bytes[0];
        data[2] = bytes[1];

        bytes = CommUtil.charToBytes(senderDeskID);
        data[3] = bytes[0];
        data[4] = bytes[1];

        bytes = CommUtil.charToBytes(senderProcHandle);
        data[5] = bytes[0];
        data[6] = bytes[1];

        bytes = CommUtil.charToBytes(receiverProcID);
        data[7] = bytes[0];
        data[8] = bytes[1];

        bytes = CommUtil.charToBytes(receiverDeskID);
        data[9] = bytes[0];
        data[10] = bytes[1];

        bytes = CommUtil.charToBytes(receiverProcHandle);
        data[11] = bytes[0];
        data[12] = bytes[1];

        data[13] = visterRecvModule;

        bytes = CommUtil.charToBytes(visterRecvCmdHandle);
        data[14] = bytes[0];
        data[15] = bytes[1];

        // cmdCode fills the last four bytes, so the array ends up exactly full; adding a field
        // means raising REG_FRAME_LEN and shifting these offsets.
        bytes = CommUtil.intToBytes(cmdCode);
        data[16] = bytes[0];
        data[17] = bytes[1];
        data[18] = bytes[2];
        data[19] = bytes[3];

        return data;
    }

    /**
     * 空实现，不解析数据
     */
    public void fromByte(byte[] data) throws IllegalArgumentException {
    }
}
