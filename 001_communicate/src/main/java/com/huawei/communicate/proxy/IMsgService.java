package com.huawei.communicate.proxy;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGSyncReceiver;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.util.receive.ILiteReceiver;
import com.huawei.communicate.util.receive.IReceiverReference;

import net.commustru.fstru.FStruct;

/**
 * 通信服务接口.
 */
public interface IMsgService {

  /**
   * 发送消息.
   * 同步发送
   *
   * @param msgHead 消息头
   * @param body    消息体
   * @param rsp     应答接收器
   * @param timeout 超时时间（用户指定）
   * @return 返回码
   */
  int sendMessage(MSGHead msgHead, FStruct body, MSGSyncReceiver rsp,
                  int timeout);

  /**
   * 发送消息.
   * 同步发送
   * 使用默认超时时间
   *
   * @param msgHead 消息头
   * @param body    消息体
   * @param rsp     应答接收器
   * @return 返回码
   */
  int sendMessage(MSGHead msgHead, FStruct body, MSGSyncReceiver rsp);

  /**
   * 发送消息.
   * 同步发送
   *
   * @param msgHead 消息头
   * @param body    消息体
   * @param rsp     应答消息体
   * @param timeout 超时时间（用户指定）
   * @return 返回码
   */
  int sendMessage(MSGHead msgHead, FStruct body, FStruct rsp, int timeout);

  /**
   * 发送消息.
   * 同步发送
   * 使用默认超时时间
   *
   * @param msgHead 消息头
   * @param body    消息体
   * @param rsp     应答消息体
   * @return 返回码
   */
  int sendMessage(MSGHead msgHead, FStruct body, FStruct rsp);

  /**
   * sendAsyncMessage.
   * 消息异步发送
   *
   * @param msgHead  消息头
   * @param body     消息体
   * @param listener 应答回调
   * @param timeout  超时时间
   * @return 错误码
   */
  int sendAsyncMessage(MSGHead msgHead, FStruct body, MSGListener listener,
                       int timeout);

  /**
   * sendAsyncMessage.
   * 异步发送
   * 使用默认超时时间
   *
   * @param msgHead  消息头
   * @param body     消息体
   * @param listener 应答回调
   * @return 错误码
   */
  int sendAsyncMessage(MSGHead msgHead, FStruct body, MSGListener listener);

  /**
   * 拼装消息头并同步发送数据.
   * 同步发送
   *
   * @param cmdCode 消息号
   * @param body    消息体
   * @param rsp     应答消息体
   * @param timeout 超时时间（用户指定）
   * @return 返回码
   */
  int sendMessage(int cmdCode, FStruct body, FStruct rsp, int timeout);

  /**
   * 拼装消息头并同步发送数据.
   * 同步发送
   * 使用默认超时时间
   *
   * @param cmdCode 消息号
   * @param body    消息体
   * @param rsp     应答消息体
   * @return 返回码
   */
  int sendMessage(int cmdCode, FStruct body, FStruct rsp);

  /**
   * sendAsyncMessage.
   * 根据消息号拼装消息头
   * 异步发送
   *
   * @param cmdCode  消息号
   * @param body     消息体
   * @param listener 应答回调
   * @param timeout  超时时间
   * @return 错误码
   */
  int sendAsyncMessage(int cmdCode, FStruct body, MSGListener listener,
                       int timeout);

  /**
   * sendAsyncMessage.
   * 根据消息号拼装消息头
   * 异步发送
   * 使用系统默认的通信超时
   *
   * @param cmdCode  消息号
   * @param body     消息体
   * @param listener 应答回调
   * @return 错误码
   */
  int sendAsyncMessage(int cmdCode, FStruct body, MSGListener listener);

  /**
   * sendBroadcastMessage.
   * 消息广播发送
   *
   * @param cmdCode 消息号
   * @param body    消息体
   * @param timeout 超时时间
   * @return 错误码
   */
  int sendBroadcastMessage(int cmdCode, FStruct body, int timeout);

  /**
   * sendBroadcastMessage.
   * 消息广播发送
   * 使用系统默认的通信超时
   *
   * @param cmdCode 消息号
   * @param body    消息体
   * @return 错误码
   */
  int sendBroadcastMessage(int cmdCode, FStruct body);

  /**
   * sendBroadcastMessage.
   * 消息广播发送
   *
   * @param msgHead 消息头,只需设置消息号和发送模块
   * @param body    消息体
   * @param timeout 超时时间
   * @return 错误码
   */
  int sendBroadcastMessage(MSGHead msgHead, FStruct body, int timeout);

  /**
   * sendBroadcastMessage.
   * 消息广播发送
   *
   * @param msgHead 消息头,只需设置消息号和发送模块
   * @param body    消息体
   * @return 错误码
   */
  int sendBroadcastMessage(MSGHead msgHead, FStruct body);

  /**
   * 获取同步传输句柄.
   *
   * @param msgHead  消息头
   * @param body     消息体
   * @param listener 消息接收
   * @return 如果失败，将返回null
   */
  AbstractMultiPkgCommHandle getCommHandle(MSGHead msgHead, FStruct body,
                                           AbstractMultiPkgReceiver listener);

  /**
   * 获取异步传输句柄.
   *
   * @param msgHead  消息头
   * @param body     消息体
   * @param listener 消息接收
   * @return 如果失败，将返回null
   */
  AbstractMultiPkgCommHandle getAsyncCommHandle(MSGHead msgHead, FStruct body,
                                                AbstractMultiPkgReceiver listener);

  /**
   * 注册cmdCode的消息监听.
   *
   * @param cmdCode 关注的消息号
   * @param rsp     消息回调
   * @return 返回注册引用
   **/
  @Deprecated
  IReceiverReference addMessageListener(int cmdCode, ILiteReceiver rsp);

  /**
   * 应答消息.
   *
   * @param msgHead 消息头
   * @param body    消息体
   * @param timeout 超时时间（用户指定）
   * @return 返回码
   */
  int sendResponseMessage(MSGHead msgHead, FStruct body, int timeout);

  /**
   * 应答消息.
   * 使用默认超时时间
   *
   * @param msgHead 消息头
   * @param body    消息体
   * @return 返回码
   */
  int sendResponseMessage(MSGHead msgHead, FStruct body);

}
