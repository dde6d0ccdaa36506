package com.huawei.communicate.proxy;

import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.multipkg.IPkgSplitter;

import java.util.List;

import net.commustru.fstru.FStruct;

/**
 * 用于NE后台的进程间通信服务接口.
 * <pre>
 * 拓展用于NE的分包通信接口
 * </pre>
 */
public interface IProxyService extends IMsgService {

  /**
   * 拼装消息头并同步发送数据.
   * <br>将消息发送至对应的NE Process
   * <br>同步发送
   * <br>使用默认超时时间
   *
   * @param cmdCode 消息号
   * @param neID    网元ID
   * @param body    消息体
   * @param rsp     应答消息体
   * @return 返回码
   */
  int sendMessage(int cmdCode, int neID, FStruct body, FStruct rsp);

  /**
   * 拼装消息头并同步发送数据.
   * <br>将消息发送至对应的NE Process
   * <br>同步发送
   *
   * @param cmdCode 消息号
   * @param neID    网元ID
   * @param body    消息体
   * @param rsp     应答消息体
   * @param timeout 超时时间
   * @return 返回码
   */
  int sendMessage(int cmdCode, int neID, FStruct body, FStruct rsp,
                  int timeout);

  /**
   * 消息异步发送.
   * <br>将消息发送至对应的NE Process
   * <br>使用系统默认的通信超时
   *
   * @param cmdCode  消息号
   * @param neID     网元ID
   * @param body     消息体
   * @param listener 应答回调
   * @return 返回码
   */
  int sendAsyncMessage(int cmdCode, int neID, FStruct body,
                       MSGListener listener);

  /**
   * 消息异步发送.
   * <br>将消息发送至对应的NE Process
   *
   * @param cmdCode  消息号
   * @param neID     网元ID
   * @param body     消息体
   * @param listener 应答回调
   * @param timeout  超时时间
   * @return 返回码
   */
  int sendAsyncMessage(int cmdCode, int neID, FStruct body,
                       MSGListener listener, int timeout);

  /**
   * 获取同步传输句柄.
   *
   * @param cmdCode  消息号
   * @param body     消息体
   * @param listener 消息接收
   * @param neType   网元类型列表
   * @param neIDName 本批NE标记
   * @param interval 本批耗时系数
   * @return 如果失败，将返回null
   */
  AbstractMultiPkgCommHandle getCommHandle(int cmdCode, FStruct body,
                                           AbstractMultiPkgReceiver listener, List neType, String neIDName,
                                           int interval);

  /**
   * 获取同步传输句柄 <br>根据自定义的分包分组器获取传输句柄.
   *
   * @param cmdCode   消息号
   * @param body      消息体
   * @param receiver  消息接收
   * @param splitter  跟业务相关的分组器
   * @param cacheSize 最多可以接收的分包数
   * @return 如果失败，将返回null
   */
  AbstractMultiPkgCommHandle getCommHandle(int cmdCode, FStruct body,
                                           AbstractMultiPkgReceiver receiver, IPkgSplitter splitter, int cacheSize);

  /**
   * 获取异步传输句柄.
   *
   * @param cmdCode  消息号
   * @param body     消息体
   * @param listener 消息接收
   * @param neType   网元类型列表
   * @param neIDName 本批NE标记
   * @param interval 本批耗时系数
   * @return 如果失败，将返回null
   */
  AbstractMultiPkgCommHandle getAsyncCommHandle(int cmdCode, FStruct body,
                                                AbstractMultiPkgReceiver listener, List neType, String neIDName,
                                                int interval);

  /**
   * 获取异步传输句柄 <br>根据自定义的分包分组器获取传输句柄.
   *
   * @param cmdCode   消息号
   * @param body      消息体
   * @param receiver  消息接收
   * @param splitter  跟业务相关的分组器
   * @param cacheSize 最多可以接收的分包数
   * @return 如果失败，将返回null
   */
  AbstractMultiPkgCommHandle getAsyncCommHandle(int cmdCode, FStruct body,
                                                AbstractMultiPkgReceiver receiver, IPkgSplitter splitter, int cacheSize);

  AbstractMultiPkgCommHandle getAsyncCommHandle(int neID, int processID,FStruct request,
      AbstractMultiPkgReceiver receiver);

  AbstractMultiPkgCommHandle getCommHandle(int neID, int processID, FStruct request,
      AbstractMultiPkgReceiver receiver);
}
