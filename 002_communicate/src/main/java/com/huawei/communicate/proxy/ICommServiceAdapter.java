package com.huawei.communicate.proxy;

import com.huawei.communicate.core.AppAidedMsgSyncReceiver;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGSyncReceiver;
import com.huawei.communicate.util.receive.ILiteReceiver;
import com.huawei.communicate.util.receive.IReceiverReference;

import net.commustru.fstru.FStruct;

/**
 * 消息适配器<br>
 * 请勿继承、实现此类<br>
 * 请通过{@link MsgProxy#getCommServiceAdapter(ProcessInfo processInfo)}获取对象<br>
 * 沟通通道如果断开，会清掉ICommServiceAdapter实例。
 */
public interface ICommServiceAdapter
{
    /**
     * 发送异步消息，分批返回，使用缺省超时时间
     *
     * @param msgHead 消息头
     * @param request 请求结构体
     * @param msgListener 异步消息接收者
     * @return 发送结果
     */
    int sendAsyncMessage(MSGHead msgHead, FStruct request, MSGListener msgListener);
    
    /**
     * 发送异步消息，分批返回，需输入 超时时间
     *
     * @param msgHead 消息头
     * @param request 请求结构体
     * @param msgListener 异步消息接收者
     * @param timeOut 超时时长
     * @return 发送结果
     */
    int sendAsyncMessage(MSGHead msgHead, FStruct request, MSGListener msgListener, int timeOut);
    
    /**
     * 发送同步消息，一次性返回，需输入响应接收者以及超时时间
     *
     * @param msgHead 消息头
     * @param request 请求结构体
     * @param msgRspRec 同步消息应答接收者
     * @param timeOut 超时时长
     * @return 发送结果
     */
    int sendMessage(MSGHead msgHead, FStruct request, MSGSyncReceiver msgRspRec, int timeOut);
    
    /**
     * 发送同步消息，一次性返回，需输入响应接收者，使用缺省超时时间
     *
     * @param msgHead 消息头
     * @param request 请求结构体
     * @param msgRspRec 同步消息应答接收者
     * @return 发送结果
     */
    int sendMessage(MSGHead msgHead, FStruct request, MSGSyncReceiver msgRspRec);
    
    /**
     * @param msgHead 消息头
     * @param request 请求结构体
     * @param msgRspRec 同步消息应答接收者
     * @param timeOut 应答消息最大响应时间
     * @return 发送结果
     */
    int sendMessage(MSGHead msgHead, FStruct request, AppAidedMsgSyncReceiver msgRspRec, int timeOut);
    
    /**
     * 获取消息默认超时时间
     *
     * @return 默认超时值
     */
    int getDefaultTimeOut();
    
    /**
     * 增加对命令码cmdCode的消息监听<br>
     * 请勿在ILiteReceiver中做阻塞型调用
     *
     * @param cmdCode 命令码
     * @param receiver 消息接收者
     * @return 消息监听器
     */
    IReceiverReference addMessageListener(int cmdCode, ILiteReceiver receiver);
}
