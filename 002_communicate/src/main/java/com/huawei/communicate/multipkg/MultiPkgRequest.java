package com.huawei.communicate.multipkg;

import com.huawei.communicate.core.info.ProcessInfo;

import java.util.ArrayList;
import java.util.List;

import net.commustru.fstru.FStruct;

/**
 * 记录子请求的相关信息,如请求类,子请求否已完成等
 * 也可指定该子请求的字网元列表
 */
public class MultiPkgRequest {
    /** 请求ASN1对象 */
    private FStruct asnReq;
    /** 子请求是否以完成 */
    private boolean bFinish = false;
    /** 子请求处信息 */
    private ProcessInfo procID = null;
    /** 本子请求具体操作的网元ID */
    private List<Integer> neIDList = new ArrayList<Integer>();
    
    /**
     * 构造
     * @param asnReq asn请求命令
     */
    public MultiPkgRequest(FStruct asnReq) {
        this.asnReq = asnReq;
    }
    
    /**
     * 添加指定网元ID,不能重复添加
     * @param neID NEID
     */
    public void addNEID(int neID) {
        if (!neIDList.contains(neID)) {
            neIDList.add(neID);
        }
    }
    
    /**
     * 添加指定网元ID
     * @param neID NEID
     */
    public void addAllNEID(int neID) {
        neIDList.add(neID);
    }
    
    /**
     * 返回指定网元列表,即子请求中操作的网元ID
     * @return List<Integer>
     */
    public List<Integer> getNEIDList() {
        return neIDList;
    }

    /**
     * 返回当前包含的asn数据
     * @return FStruct
     */
    public FStruct getASN1Req() {
        return asnReq;
    }

    /**
     * 当前子请求设置为是否结束
     * @param isFinish boolean to set
     */
    public void setFinish(boolean isFinish) {
        bFinish = isFinish;
    }

    /**
     * 判断当前子请求是否结束
     * @return boolean
     */
    public boolean isFinish() {
        return bFinish;
    }
    
    /**
     * 指定请求的请求处
     * @param procID ProcessInfo
     */
    public void setProcessInfo(ProcessInfo procID) {
        this.procID = procID;
    }
    
    /**
     * 返回请求处
     * @return ProcessInfo
     */
    public ProcessInfo getProcessInfo() {
        return procID;
    }

    /**
     * 默认构造方法
     */
    public MultiPkgRequest() {
    }
    
    /**
     * 设置asn编码
     * @param asnReq FStruct
     */
    public void setAsnReq(FStruct asnReq) {
        this.asnReq = asnReq;
    }
    
}
