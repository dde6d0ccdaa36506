/*
 * Chooses the multi-package handle implementation from cmdStrategy and passes all other arguments
 * unchanged to its constructor.
 */
package com.huawei.communicate.multipkg.impl;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.multipkg.MultiPkgRequest;
import com.huawei.communicate.proxy.ICommServiceAdapter;

import java.util.List;

public final class MultiPkgCommHandleFactory
{
    private MultiPkgCommHandleFactory()
    {
    }
    
    public static AbstractMultiPkgCommHandle getCommHandle(
            ICommServiceAdapter commService, MSGHead msgHead,
            List<MultiPkgRequest> subReqList, AbstractMultiPkgReceiver receiver,
            int waitStrategy, int cmdStrategy)
    {
        AbstractMultiPkgCommHandle commHandle = null;
        switch (cmdStrategy)
        {
            // Strategies 0 and 1 both yield the handle that sends sub-requests one after another
            // on a pool thread; 2 yields the handle that sends them all in one loop on the
            // caller's thread. Any other value, such as 3 or -1, throws IllegalArgumentException
            // and builds no handle.
            case 0:
            case 1:
                commHandle = new MultiPkgOrderCommHandle(commService, msgHead,
                        subReqList, receiver, waitStrategy);
                break;
            case 2:
                commHandle = new MultiPkgCollateralCommHandle(commService,
                        msgHead, subReqList, receiver, waitStrategy);
                break;
            default:
                throw new IllegalArgumentException(
                        "cmdStrategy not supported, cmdStratety = " + cmdStrategy);
        }
        return commHandle;
    }
}
