/*
 * Holds the current request's MSGHead and locating object in protected fields set through two
 * setters; being abstract, it leaves any other IPkgSplitter methods for subclasses to implement.
 */
package com.huawei.communicate.multipkg;

import com.huawei.communicate.core.MSGHead;

/**
 * 包分割适配器,子类可视情况只实现部分接口,这样可简化编程
 */
public abstract class PkgSplitterAdapter implements IPkgSplitter {
    /**
     * 报文头
     */
    protected MSGHead msgHead;
    /**
     * 子请求处定位参数
     */
    protected Object locateInfo;
    
    /**
     * 设置本次请求的报文头
     * @param msgHead 本次请求的MsgHead
     */
    public void setMSGHead(MSGHead msgHead) {
        this.msgHead = msgHead;
    }
    
    /**
     * 设置定位信息
     * @param locateInfo 定位信息
     */
    public void setLocateInfo(Object locateInfo) {
        this.locateInfo = locateInfo;
    }
}
