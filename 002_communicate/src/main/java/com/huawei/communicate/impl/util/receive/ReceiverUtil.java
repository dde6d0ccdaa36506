/*
 * Registers an ILiteReceiver with a CommService under a command code through a single weak
 * wrapper, which the caller also gets back as its IReceiverReference.
 */
package com.huawei.communicate.impl.util.receive;

import com.huawei.communicate.core.CommService;
import com.huawei.communicate.impl.util.ref.WeakReferenceUtil;
import com.huawei.communicate.util.receive.ILiteReceiver;
import com.huawei.communicate.util.receive.IReceiverReference;

/**
 * 消息监听接口适配工具类
 */
public class ReceiverUtil {

    /**
     * 将接收者ILiteReceiver封装成业务层需要的IReceiverReference
     * 同时也将ILiteReceiver封装成通信层能处理的MSGListener,并把
     * 封装后的MSGListener即WeakReceiverReference注册给commService
     * @param cmdCode 业务号
     * @param commService 通信服务接口
     * @param receiver ILiteReceiver
     * @return IReceiverReference
     */
    public static IReceiverReference addMessageListener(int cmdCode, CommService commService,
                                                        ILiteReceiver receiver) {
        // The shared queue lets WeakReferenceUtil unregister this wrapper once the receiver has
        // been collected.
        WeakReceiverReference weak = new WeakReceiverReference(
                WeakReferenceUtil.getQueue(), commService, cmdCode, receiver);
        // The same object is registered and returned, so unregister on it removes exactly this
        // listener.
        commService.addMessageListener(cmdCode, weak);
        return weak;
    }
}
