package com.huawei.communicate.util.receive;

import com.huawei.communicate.core.MSGPacketExt;

public interface ILiteReceiver
{
    /**
     * 
     * Message receiving interface
     * 
     * @param packet
     *            Message
     * @return If the method returns true, it means that the receiving message has been completed and
     *         no more message would be sent to the receiver. If the method returns false, it means
     *         that the receiving message cannot be made complete, more message might be sent to the
     *         receiver
     */
    boolean receiveMessage(MSGPacketExt packet);

    /**
     * 
     * Processing method of dealing with the message type without response set or corresponding
     * message timeout<br>
     * 
     * 
     */
    void timeout(int cmdCode, Character seqNo);

}
