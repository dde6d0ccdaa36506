package com.huawei.communicate.multipkg;

import com.huawei.communicate.core.MSGHead;

/**
 * 
 * 组包适配器，提供组包需要的基本参数
 * 
 */
public abstract class PkgSplitterAdapter implements IPkgSplitter
{
    /**
     * MSGHead是客户端在组包之前的准备，例如缓存等信息<br>
     * 
     */
    protected MSGHead msgHead;
    
    /**
     * 按通信协议和实现的不同，此信息的意义为：<br> 
     * MSG：String维护点IP;emss:neID列表;IEI/EMSS 对象列表<br> 
     */
    protected Object locateInfo;
    
    /**
     * 设置将请求的定位信息.<br> 
     * @param locateInfo MSG：String维护点IP;emss:neID列表;
     * IEI/EMSS 对象列表<br>
     */
    public void setLocateInfo(Object locateInfo)
    {
        this.locateInfo = locateInfo;
    }
    
    /**
     * MSGHead是客户端在组包之前的准备，例如缓存等信息<br> 
     * @param msgHead MSGHead
     */
    public void setMSGHead(MSGHead msgHead)
    {
        this.msgHead = msgHead;
    }

}
