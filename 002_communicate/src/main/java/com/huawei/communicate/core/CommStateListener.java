package com.huawei.communicate.core;

import com.huawei.communicate.impl.core.CommStateEvent;

/**
 * It listen the state of communication, connect or disconnect state 
 */
public interface CommStateListener
{
    /**
     * When connected or disconnected, this function will be called
     * 
     * @param stateInfo {@link com.huawei.communicate.impl.core.CommStateEvent}
     */
    void stateChanged(CommStateEvent stateInfo);
}
