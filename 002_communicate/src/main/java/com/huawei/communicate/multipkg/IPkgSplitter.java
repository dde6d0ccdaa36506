package com.huawei.communicate.multipkg;

import com.huawei.communicate.core.MSGHead;

import java.util.List;

import net.commustru.fstru.FStruct;

/**
 * 
 * 
 * 用于实现MORE请求组包的接口，必须是无参的构造方法。
 * 
 */
public abstract interface IPkgSplitter
{
    /**
     * 设置请求参数，例如IP，port
     * 
     * @param locateInfo
     */
    void setLocateInfo(Object locateInfo);
    
    /**
     * setMSGHead
     * 
     * @param msgHead
     */
    void setMSGHead(MSGHead msgHead);
    
    /**
     * 组包方法，由实现类覆写提供。<br>
     * 根据实现子类的约定，根据请求asnReq组包。<br>
     * 
     * @param asnReq 请求报文节点.<br>
     *        请求报文节点是一个FStruct类型的成员的实例，其成员是除模块头以外的模块正文。例如
     *        <code>SrcdocGetEtlktHMIFact</code>类，其多包的请求报文节点对应为
     *        <code>SrcdocGetEtlktF</code>的实例.
     * @return 子请求列表.多包多拨模式选此实现方法.
     */
    List<MultiPkgRequest> getSubRequestlst(FStruct asnReq);
}
