/*
 * Picks the sending strategy for a multi-package command. cmdStrategy 0 or 1 gives the ordered
 * handle, which sends sub-requests one at a time inside a thread pool task; 2 gives the collateral
 * handle, which sends them all without waiting for replies; any other value is rejected. All other
 * arguments go unchanged to the chosen constructor.
 */
package com.huawei.communicate.impl.multipkg.impl;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.multipkg.MultiPkgRequest;
import com.huawei.communicate.proxy.ICommServiceAdapter;

import java.util.List;

/**
 * <p>
 * Title: MultiPkgCommHandleFactory
 * </p>
 * <p>
 * Description: 用于子命令发送逻辑控制。<br>
 * 发送控制的策略：3种。<br>
 * 2种实现：<br>
 * (1)顺序发送：逐条等待应答后发送下一条 。<br>
 * (2)并发发送：无顺序发送<br>
 * 
 */
public final class MultiPkgCommHandleFactory
{

    /**
     * Private, so the class is used only through its static method.
     */
    private MultiPkgCommHandleFactory()
    {
        // 阻止实例化
    }

    /**
     * <p>
     * Description: 获取子命令发送控制对象
     * </p>
     * 
     * @param commService
     * @param msgHead
     * @param subReqList
     * @param receiver
     * @param waitStrategy
     * @param cmdStrategy
     * @return AbstractMultiPkgCommHandle
     */
    public static AbstractMultiPkgCommHandle getCommHandle(ICommServiceAdapter commService,
            MSGHead msgHead, List<MultiPkgRequest> subReqList, AbstractMultiPkgReceiver receiver,
            int waitStrategy, int cmdStrategy)
    {
        AbstractMultiPkgCommHandle commHandle = null;
        switch (cmdStrategy)
        {
            case 0:
            case 1:
                commHandle = new MultiPkgOrderCommHandle(commService, msgHead, subReqList, receiver,
                        waitStrategy);
                break;
            case 2:
                commHandle = new MultiPkgCollateralCommHandle(commService, msgHead, subReqList,
                        receiver, waitStrategy);
                break;
            // For example, cmdStrategy 3 or -1 throws IllegalArgumentException, so this method
            // never returns a null handle.
            default:
                throw new IllegalArgumentException("cmdStrategy not supported, "
                        + "cmdStratety = " + cmdStrategy);
        }
        return commHandle;
    }
}
