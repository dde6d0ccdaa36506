package com.huawei.communicate.multipkg;

import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGPacketExt;

/**
 * 
 * 多包响应处理器。<br>
 *         <br>
 * MSGListener的子类。<br>
 *         <br>
 * 该类未实现MSGListener中定义的方法。<br>
 * 
 */
public abstract class AbstractMultiPkgReceiver implements 
    MSGListener
{
    /**
     * the AbstractMultiPkgCommHandle reference|AbstractMultiPkgCommHandle的引用
     */
    protected AbstractMultiPkgCommHandle commHandle;
    /**
     * not implement<br>
     * 
     */
    @Override
    public final boolean receiveMessage(MSGPacketExt mspe)
    {
    	return true;
    }
    
    /**
     * not implement<br>
     * 
     */
    @Override
    public final void timeout(int cmdCode, Character cmdHandle)
    {
    }

    /**
     * Terminate the current multi-package request<br>
     * (完全终止当前多包请求)<br>
     * 
     * @return if the response ends then return true.<br>
     *         if not then return false <br>
     *         (如果请求已结束则返回true，否则返回false)<br>
     * @see #messageReceived()
     */
    protected abstract boolean checkDataIntegrity();

    /**
     * 多包通信处理完毕后的处理方法，由框架调用。<br>
     * 
     */
    protected abstract void messageReceived();
}
