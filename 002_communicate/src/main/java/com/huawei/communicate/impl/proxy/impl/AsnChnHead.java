package com.huawei.communicate.impl.proxy.impl;

import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.impl.proxy.impl.Constant.AsnChnMsgType;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * ASN Channel协议头
 * 
 */
public class AsnChnHead implements Cloneable
{
    
    /**头的初始化默认值*/
    public static final char INIT_VALUE = '\u0000';
    
    /**ASN Channel协议头长度*/
    public static final int HEAD_LEN = 23;
    
    /**UUID长度*/
    public static final int UUID_LEN = 16;
    
    /**服务ID(byte[16])*/
    public byte[] serviceID = new byte[UUID_LEN];
    
    /**
     * <消息类型
     * 0:命令行请求
     * 1：命令行应答
     * 2：即定制交互请求
     * 3：即定制交互应答
     * 4：设置超时
     * 5：释放任务
     * 6: 结构化命令下填写
     * 7: 结构化命令应答
     * 8: 上报事件订阅
     * 9: 上报事件订阅应答
     * 10：心跳请求
     * 11：心跳应答
     * 50: MML命令执行结果回报
     * 51: ASN命令执行结果回报
     * 52: 多点录入的serial更新回报
     * 53: 上报事件回报
     * >
     */
    public byte msgType;
    
    /**<超时时间*/
    public char timeout;
    
    /**<消息体长度*/
    public int length;
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    
    /**
     * 对象转byte[]数组
     * 
     * @return byte[] 协议头字节
     */
    public byte[] toByte()
    {
        byte[] data = new byte[HEAD_LEN];
        
        int idx = 0;
        System.arraycopy(serviceID, 0, data, idx, UUID_LEN);
        idx += UUID_LEN;
        
        data[idx] = msgType;
        idx++;
        
        byte[] bytes = CommUtil.charToBytes(timeout);
        System.arraycopy(bytes, 0, data, idx, bytes.length);
        idx += bytes.length;
        
        bytes = CommUtil.intToBytes(length);
        System.arraycopy(bytes, 0, data, idx, bytes.length);
        return data;
    }
    
    /**
     * byte[]数组转对象
     * 
     * @param data 协议头字节
     * @exception IllegalArgumentException 长度不足HEAD_LEN
     */
    public void fromByte(byte[] data) throws IllegalArgumentException
    {
        if (data.length < HEAD_LEN)
        {
            // 长度非法的错误处理
            throw new IllegalArgumentException("invalid length of MSG:" + new String(data, StandardCharsets.UTF_8));
        }
        
        int idx = 0;
        System.arraycopy(data, idx, serviceID, 0, UUID_LEN);
        idx += UUID_LEN;
        
        msgType = data[idx++];
        
        byte hb = data[idx++];
        byte lb = data[idx++];
        timeout = CommUtil.bytesToChar(hb, lb);
        
        byte[] bytes = new byte[4];
        System.arraycopy(data, idx, bytes, 0, bytes.length);
        length = CommUtil.bytesToInt(bytes);
    }
    
    public String getNodeID()
    {
        return new String(serviceID, Charset.forName(Constant.CHARSET_NAME));
    }
    
    /**
     * 判断是否是网元命令
     * 
     * @return boolean 是否网元命令
     */
    public boolean isNeCmdHead()
    {
        return isNeCmdType(msgType);
    }
    
    /**
     * 判断是否是网元命令类型
     * 
     * @param type 消息类型
     * @return boolean 是否网元命令类型
     */
    public static boolean isNeCmdType(byte type)
    {
        return type == AsnChnMsgType.AsnChnMsgType_NECmdReq || type == AsnChnMsgType.AsnChnMsgType_NECmdRsp
                || type == AsnChnMsgType.AsnChnMsgType_PreQuerySplitReq
                || type == AsnChnMsgType.AsnChnMsgType_PreQuerySplitRsp;
    }
    
}
