package com.huawei.communicate.proxy;

import com.huawei.communicate.core.AppAidedMsgSyncReceiver;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGSyncReceiver;
import com.huawei.communicate.util.receive.ILiteReceiver;
import com.huawei.communicate.util.receive.IReceiverReference;

import net.commustru.fstru.FStruct;

/**
 * MC Agent的通信服务接口.
 */
public interface ICommServiceAdapter {
  /**
   * 获取默认超时时间.
   *
   * @return 同步发送默认超时
   */
  int getDefaultTimeOut();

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
   * 同步发送，使用应用层自己组包的回调接口.
   *
   * @param msgHead 待发送的消息头
   * @param body    待发送的消息内容
   * @param rsp     通信消息接收器
   * @param timeout 本次发送使用的超时时间
   * @return 返回是否发送成功
   */
  int sendMessage(MSGHead msgHead, FStruct body, AppAidedMsgSyncReceiver rsp,
                  int timeout);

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
   * 注册cmdCode的消息监听.
   *
   * @param cmdCode 关注的消息号
   * @param rsp     消息回调
   * @return 返回注册引用
   **/
  @Deprecated
  IReceiverReference addMessageListener(int cmdCode, ILiteReceiver rsp);
}
