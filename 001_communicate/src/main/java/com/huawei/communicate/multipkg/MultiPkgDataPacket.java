package com.huawei.communicate.multipkg;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.info.ProcessInfo;

/**
 * 
 * <p>
 * 用来规范接收mdp的数据包 <br>
 * 
 */
class MultiPkgDataPacket
{
    /**
     * result|处理结果
     */
    private int result;

    /**
     * 接收到的包数据|Packet received
     */
    private MSGPacketExt data = null;


    /**
     * 接收到包的进程信息|the process infomation for the packet received
     */
    private ProcessInfo processInfo = null;

    /**
     * constructor with no parameters|The default constructor
     */
    MultiPkgDataPacket()
    {
    }

    /**
     * return the Result.<BR>
     * 
     * @return integer|返回类型为整型
     */
    public int getResult()
    {
        return result;
    }

    /**
     * setResult.<BR>
     * 
     * @param resultp|receive||处理接收包的结果
     */
    public void setResult(int resultp)
    {
        result = resultp;
    }

    /**
     * return the Reason.<BR>
     * 
     * @return 处理结果的字符串形式
     */
    public String getReason()
    {
        return String.valueOf(result);
    }

    /**
     * Set the data|Add the received data <BR>
     * 
     * @param datap
     */
    void setData(MSGPacketExt datap)
    {
        data = datap;
    }

    /**
     * get the data |Add the received data <BR>
     * 
     * @return byte[]
     */
    public byte[] getData()
    {
        if (data != null)
        {
            return data.getData();
        }
        else
        {
            return new byte[0];
        }
    }
    
    /**
     * get the data MSGHead
     * 
     * @return MSGHead
     */
    public MSGHead getMSGHead()
    {
        if (data != null)
        {
            return data.mheader;
        }
        else
        {
            return null;
        }
    }

    /**
     * return the ProcessInfo.<BR>
     * 
     * @return ProcessInfo
     */
    public ProcessInfo getProcessInfo()
    {
        return processInfo;
    }

    /**
     * Set the process information|Set the ProcessInfo with the packet<BR>
     * 工具类方法，请不要随便调用
     * @param pi processInfo
     */
    public void setProcessInfo(ProcessInfo pi)
    {
        processInfo = pi;
    }

}
