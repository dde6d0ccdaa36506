/*
 * Contract for one connection's messaging. Asynchronous sends report to an MSGListener and
 * synchronous sends use an MSGSyncReceiver, each with or without an explicit timeout. It also
 * registers listeners by message type, sets and reads the default timeout, hands out command
 * handles and takes a state listener.
 */
package com.huawei.communicate.core;

import java.io.IOException;

import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public interface CommService {
    short sendAsyncMessage(MSGHead head, FStruct msgBody, MSGListener listener, int timeOut)
            throws FStruException, IOException;

    short sendAsyncMessage(MSGHead head, FStruct msgBody, MSGListener listener) throws FStruException,
            IOException;

    int sendMessage(MSGHead head, FStruct msgBody, MSGSyncReceiver syncReceiver, int timeOut);

    int sendMessage(MSGHead head, FStruct msgBody, MSGSyncReceiver syncReceiver);

    void cancelAsyncMessage(char commandHandle);

    void addMessageListener(int msgType, MSGListener listener);

    void removeMessageListener(int msgType, MSGListener listener);

    void removeMessageListener(int msgType);

    boolean setTimeout(int timeout);

    int getTimeout();

    char getNextCommandHandle();

    void setStateListener(CommStateListener stateListener);
}
