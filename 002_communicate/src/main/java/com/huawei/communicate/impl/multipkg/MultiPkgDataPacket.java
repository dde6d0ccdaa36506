package com.huawei.communicate.impl.multipkg;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.info.ProcessInfo;

/**
 * <p>
 * Title: MultiPkgDataPacket
 * </p>
 * <p>
 * Description: 多子命令汇总应答数据包封装。<br>
 * 包含是子命令应答
 * 
 */
public class MultiPkgDataPacket
{
    /** 应答 */
    private MSGPacketExt data = null;

    /** 每个子命令分发的ProcessInfo */
    private ProcessInfo processInfo = null;

    /** 返回给应用程序的错误码 */
    private int result;

    /**
     * <p>
     * Description: 返回错误码的字符串形式
     * </p>
     * 
     * @return
     */
    public String getReason()
    {
        return String.valueOf(result);
    }

    /**
     * <p>
     * Description: 返回应答码流
     * </p>
     * 
     * @return byte[]
     */
    public byte[] getData()
    {
        return (null != data) ? data.getData() : new byte[0];
    }

    /**
     * <p>
     * Description: 返回消息头
     * </p>
     * 
     * @return
     */
    public MSGHead getMSGHead()
    {
        return (null != data) ? data.mheader : null;
    }

    /**
     * <p>
     * Description: 设置给应用程序的错误码
     * </p>
     * 
     * @param result
     */
    public void setResult(int result)
    {
        this.result = result;
    }

    /**
     * <p>
     * Description: 设置应答数据
     * </p>
     * 
     * @param data void
     */
    public void setData(MSGPacketExt data)
    {
        this.data = data;
    }

    /**
     * <p>
     * Description: 设置应答的处理进程
     * </p>
     * 
     * @param processInfo void
     */
    public void setProcessInfo(ProcessInfo processInfo)
    {
        this.processInfo = processInfo;
    }

    /**
     * <p>
     * Description: 返回应答的错误码
     * </p>
     * 
     * @return int
     */
    public int getResult()
    {
        return result;
    }

    /**
     * <p>
     * Description: 返回应答的处理进程
     * </p>
     * 
     * @return ProcessInfo
     */
    public ProcessInfo getProcessInfo()
    {
        return processInfo;
    }
}
