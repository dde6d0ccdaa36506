package com.huawei.communicate.multipkg;

import com.huawei.communicate.core.info.ProcessInfo;

import java.util.ArrayList;
import java.util.List;

import net.commustru.fstru.FStruct;

/**
 * 
 * 多包多拨的子请求
 *         <br>
 *         
 */
public class MultiPkgRequest
{
    private FStruct asnReq; //子请求的ASN.1节点

    private boolean bFinish = false; //该子请求是否已经完成

    private ProcessInfo procID = null; //该子请求各自的进程ID

    private List neIDList = new ArrayList(); //该子请求对应的多个NEId

    /**
     * 构造函数
     * @param asnReq 子请求的ASN.1节点
     */
    public MultiPkgRequest(FStruct asnReq)
    {
        super();
        this.asnReq = asnReq;
    }
    
    /**
     * 该构造方法为子类提供
     */
    public MultiPkgRequest()
    {
        super();
    }
    
    /**
     * 该方法为子类提供
     *
     * @param asnReq 子请求的ASN.1节点
     */
    public void setAsnReq(FStruct asnReq)
    {
        this.asnReq = asnReq;
    }

    /**
     * Adds a neID to the list of NEID Objects|在列表中添加一个NEID对象<br>
     * <br>
     * 工具方法，请不要随便调用
     * 
     * @param locateID 逻辑标识
     */
    public void addNEID(int locateID)
    {
        if (!neIDList.contains(locateID))
        {
            neIDList.add(locateID);
        }
    }

    /**
     * Gets the nEIDList of the NEIDList Objects<br>
     * <br>
     * 获取NEID列表
     * 
     * @return nEIDList 多个neID对象返回一个列表
     */
    public List<Integer> getNEIDList()
    {
        return neIDList;
    }

    /**
     * 此处一般要转换成具体的ASN1请求
     *
     * @return 子请求的ASN.1节点
     */
    public FStruct getASN1Req()
    {
        return asnReq;
    }

    /**
     * the property of the finished|设置完成的标志<br>
     * 
     * @param isFinish 是否完成
     */
    public void setFinish(boolean isFinish)
    {
        bFinish = isFinish;
    }

    /**
     * the property of the finished|完成的标志<br>
     * 
     * @return isFinish 是否完成
     */
    public boolean isFinish()
    {
        return bFinish;
    }

    /**
     * 此处需要转换成具体的Process，并设置processInfo<br>
     * 
     * @param procID 进程ID
     */
    public void setProcessInfo(ProcessInfo procID)
    {
        this.procID = procID;
    }

    /**
     * getProcessInfo
     * 处理器进程信息|Process information of processor.<br>
     * (note:) 提供进程信息用于根据进程信息查询组内多包请求<br>
     * 
     * @return 进程信息
     */
    public ProcessInfo getProcessInfo()
    {
        return procID;
    }

}
