package com.huawei.communicate.proxy;

import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.multipkg.IPkgSplitter;

import java.util.List;

import net.commustru.fstru.FStruct;

/**
 * 向网元进程发送消息的接口
 *
 */
public interface IProxyService extends IMsgService {
    /**
     * 向进程同步发送请求消息，输入请求体和响应体以及应答消息最大超时时间
     *
     * @param cmdCode 命令码
     * @param nei 网元ID
     * @param requestMSGBody 请求体
     * @param respondMSGBody 响应体
     * @param timeOut 应答消息最大超时时间
     * @return 接口调用结果
     */
    int sendMessage(int cmdCode, int nei, FStruct requestMSGBody,
            FStruct respondMSGBody, int timeOut);
    
    /**
     * 向进程同步发送请求消息，输入请求体和响应体，使用默认超时时间
     *
     * @param cmdCode 命令码
     * @param nei 网元ID
     * @param requestMSGBody 请求体
     * @param respondMSGBody 响应体
     * @return 接口调用结果
     */
    int sendMessage(int cmdCode, int nei, FStruct requestMSGBody,
            FStruct respondMSGBody);
    
    /**
     * 向进程异步发送请求消息，输入异步消息接收者、应答消息最大超时时间
     *
     * @param cmdCode 命令码
     * @param nei 网元ID
     * @param requestMSGBody 请求体
     * @param msgRspRec 异步消息接收者
     * @param timeOut 应答消息最大超时时间
     * @return 接口调用结果
     */
    int sendAsyncMessage(int cmdCode, int nei, FStruct requestMSGBody,
            MSGListener msgRspRec, int timeOut);
    
    /**
     * 向进程异步发送请求消息，输入异步消息接收者
     *
     * @param cmdCode 命令码
     * @param nei 网元ID
     * @param requestMSGBody 请求体
     * @param msgRspRec 异步消息接收者
     * @return 接口调用结果
     */
    int sendAsyncMessage(int cmdCode, int nei, FStruct requestMSGBody,
            MSGListener msgRspRec);
    
    /**
     * 获取多包交互的沟通模块句柄，通过此沟通句柄来设置暂停、恢复和取消异步交互<br>
     * <pre>
     * 调用方法：
     * AbstractMultiPkgCommHandle multiPkgCommHand =getCommHandle(cmdCode, nei, requestMSGBody, receiver);
     * int ret = multiPkgCommHand.pauseResume(true); 暂停交互
     * int ret1 = multiPkgCommHand.pauseResume(false); 恢复交互
     * multiPkgCommHand.cancel(); 取消交互
     * </pre>
     *
     * @param cmdCode 命令码
     * @param nei 网元ID
     * @param requestMSGBody 请求体
     * @param receiver 异步消息接收者
     * @return AbstractMultiPkgCommHandle 沟通模块句柄
     */
    AbstractMultiPkgCommHandle getCommHandle(int cmdCode, int nei,
            FStruct requestMSGBody, AbstractMultiPkgReceiver receiver);
    
    AbstractMultiPkgCommHandle getAsyncCommHandle(int cmdCode, int nei,
            FStruct requestMSGBody, AbstractMultiPkgReceiver receiver);

    /**
     * 获取一个多包交互的沟通句柄。该沟通句柄用来设置暂停、恢复和取消异步交互。<br>
     *
     * <pre>
     * 调用示例：
     * {@code AbstractMultiPkgCommHandle multiPkgCommHand = iProxyService.getCommHandle(cmdCode, request, receiver, list, "pkgSplitter", 60000);}
     * {@code 暂停交互}<br>
     * {@code multiPkgCommHand.pauseResume(true);}<br>
     * {@code 恢复交互}<br>
     * {@code multiPkgCommHand.pauseResume(false);}<br>
     * {@code 取消交互}<br>
     * {@code multiPkgCommHand.cancel();}
     * </pre>
     *
     * @param cmdCode 命令码
     * @param requestMSGBody 请求体
     * @param receiver 异步消息接收者
     * @param segmentSet 分隔符
     * @param segmentClsName 分隔符类名
     * @param maxMilliSec 超时毫秒数
     * @return 沟通模块句柄
     */
     AbstractMultiPkgCommHandle getCommHandle(int cmdCode,
            FStruct requestMSGBody, AbstractMultiPkgReceiver receiver,
            List<?> segmentSet,
            String segmentClsName, int maxMilliSec);
    
    /**
     * 获取一个多包交互的沟通句柄。该沟通句柄用来设置暂停、恢复、请求结束和取消异步交互。<br>
     * 如果需要在客户端中断时对接收到的数据处理，要传入一个pkgSplitter实例，该实例做后续数据处理<br>
     *
     * @param cmdCode 命令码
     * @param requestBody 请求体
     * @param msgRspRec 消息接收
     * @param pkgSplitter 分隔符
     * @param startTimeOutMilliSeconds 起始时间超时毫秒数
     * @return 多包交互的沟通句柄
     *
     */
	 AbstractMultiPkgCommHandle getCommHandle(int cmdCode, FStruct requestBody, AbstractMultiPkgReceiver msgRspRec, IPkgSplitter pkgSplitter, int startTimeOutMilliSeconds);

    AbstractMultiPkgCommHandle getAsyncCommHandle(int cmdCode,
            FStruct requestMSGBody, AbstractMultiPkgReceiver receiver,
            List<?> segmentSet,
            String segmentClsName, int maxMilliSec);

	AbstractMultiPkgCommHandle getAsyncCommHandle(int cmdCode, FStruct requestBody, AbstractMultiPkgReceiver multiPkgReceiver, IPkgSplitter pkgSplitter, int startTimeOutMilliSeconds);

}
