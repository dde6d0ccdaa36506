package com.huawei.communicate.core;

public interface CommStateListener {
    /**
     * The func will be called when the state changed of client and server.
     *
     * @param event the event expressed the current states
     */
    void stateChanged(CommStateEvent event);
}
