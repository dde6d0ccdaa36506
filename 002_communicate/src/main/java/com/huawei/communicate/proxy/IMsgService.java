package com.huawei.communicate.proxy;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGSyncReceiver;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.util.receive.ILiteReceiver;
import com.huawei.communicate.util.receive.IReceiverReference;

import net.commustru.fstru.FStruct;

/**
 * Description 沟通服务接口
 */
public interface IMsgService {
    /**
     * 发送同步消息，一次性返回
     */
    int sendMessage(MSGHead msgHead, FStruct requestMSGBody, MSGSyncReceiver receiver,
            int timeout);
    
    int sendMessage(MSGHead msgHead, FStruct requestMSGBody, MSGSyncReceiver receiver);
    
    int sendMessage(MSGHead msgHead, FStruct requestMSGBody, FStruct respondMSGBody, int timeout);
    
    int sendMessage(MSGHead msgHead, FStruct requestMSGBody, FStruct respondMSGBody);

    /**
     * 发送异步消息，分批返回
     */
    int sendAsyncMessage(MSGHead msgHead, FStruct requestMSGBody, MSGListener listener,
            int timeout);
    
    int sendAsyncMessage(MSGHead msgHead, FStruct requestMSGBody, MSGListener listener);
    
    int sendMessage(int cmdCode, FStruct requestMSGBody,
            FStruct respondMSGBody, int timeOut);

    int sendMessage(int cmdCode, FStruct requestMSGBody,
            FStruct respondMSGBody);

    /**
     * 发送异步消息
     * @param cmdCode    命令码
     * @param requestMSGBody  异步消息请求
     * @param msgRspRec 异步消息接收者
     */
    int sendAsyncMessage(int cmdCode, FStruct requestMSGBody, MSGListener msgRspRec, int timeOut);

    int sendAsyncMessage(int cmdCode, FStruct requestMSGBody, MSGListener msgRspRec);

    /**
     * 发送调测同步消息，一次性返回
     * @param cmdCode       命令唯一标识符
     * @param requestMSGBody    请求结构体
     * @param respondMSGBody   响应结构体
     * @param timeOut 超时时间
     */
    int sendTuningMessage(int cmdCode, FStruct requestMSGBody,
            FStruct respondMSGBody, int timeOut);

    int sendTuningMessage(int cmdCode, FStruct requestMSGBody,
            FStruct respondMSGBody);

    /**
     * 发送调测异步消息
     * @param cmdCode       命令码
     * @param requestMSGBody    请求结构体
     * @param listener 异步消息接收者
     */
    int sendAsyncTuningMessage(int cmdCode, FStruct requestMSGBody,
            MSGListener listener, int timeOut);

    int sendAsyncTuningMessage(int cmdCode, FStruct requestMSGBody,
            MSGListener listener);

    /**
     * 发送广播消息
     * @param cmdCode      命令码
     * @param requestMSGBody   请求结构体
     * @param timeout 超时时间
     */
    int sendBroadcastMessage(int cmdCode, FStruct requestMSGBody, int timeout);

    /**
     * 发送广播消息
     * @param cmdCode       命令码
     * @param requestMSGBody    请求结构体
     */
    int sendBroadcastMessage(int cmdCode, FStruct requestMSGBody);

    /**
     * 发送广播消息
     * @param msgHead     消息头
     * @param requestMSGBody  请求结构体
     * @param timeout 超时时间
     */
    int sendBroadcastMessage(MSGHead msgHead,
            FStruct requestMSGBody, int timeout);

    /**
     * 发送广播消息
     * @param msgHead     消息头
     * @param requestMSGBody  请求结构体
     */
    int sendBroadcastMessage(MSGHead msgHead,
            FStruct requestMSGBody);
    
    /**
     * 获取多包沟通句柄，只要忘记释放此句柄，将导致内存泄漏。<br>
     * <pre>
     * 调用方法：
     * AbstractMultiPkgCommHandle multiPkgCommHand =messageSender.getCommHandle(msgHead, requestMSGBody, receiver);
     * int ret = multiPkgCommHand.pauseResume(true); 暂停交互
     * int ret1 = multiPkgCommHand.pauseResume(false); 恢复交互
     * multiPkgCommHand.cancel(); 取消交互
     * </pre>
     * @param msgHead 消息头
     * @param requestMSGBody 请求结构体
     * @param receiver 多包消息接收者
     */
    AbstractMultiPkgCommHandle getCommHandle(
            final MSGHead msgHead, final FStruct requestMSGBody,
            final AbstractMultiPkgReceiver receiver);
    
    AbstractMultiPkgCommHandle getAsyncCommHandle(
            final MSGHead msgHead, final FStruct requestMSGBody,
            final AbstractMultiPkgReceiver receiver);
    
    /**
     * 发送应答消息
     *
     * @param msgHead 请求消息头
     * @param responseBody 应答结构体
     * @param respMaxTimeOut 应答消息最大响应时间
     * @return 发送结果
     */
    int sendResponseMessage(MSGHead msgHead, FStruct responseBody,
            int respMaxTimeOut);
    
    /**
     * 发送应答消息
     *
     * @param msgHead 请求消息头
     * @param responseBody 应答结构体
     * @return 发送结果
     */
    int sendResponseMessage(MSGHead msgHead, FStruct responseBody);
    
    
	/**
	 * 注册一个轻量级消息接收监听器<br>
     * 请勿在ILiteReceiver中做阻塞型调用<br>
	 * @param cmdCode 命令码
	 * @param receiver 消息接收器
	 *
	 * @return IReceiverReference 消息接收监听器
	 */
	IReceiverReference addMessageListener(int cmdCode, ILiteReceiver receiver);
    
    /**
     * 暂停或恢复接收网元进程的消息
     *
     * @param pause true暂停接收,false 恢复网元进程消息接收
     * @param processInfo 进程ID、句柄
     */
    void pauseReceiveMessage(boolean pause, ProcessInfo processInfo);
}
