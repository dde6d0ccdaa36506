/*
 * Keeps one IProxyService and one ICommServiceAdapter per peer ProcessInfo, so each process is
 * connected only once and every later caller shares the same objects. getProxyService builds on
 * getCommServiceAdapter, which opens the connection through ConnectManager, and removeProxyService
 * undoes all three. Both maps are plain HashMaps, so all access goes through the MsgProxy.class
 * lock.
 */
package com.huawei.communicate.proxy;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommService;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.impl.CommServiceAdapterImpl;
import com.huawei.communicate.proxy.impl.NEProxyService;

import java.util.HashMap;
import java.util.Map;

/**
 * 通信交换代理.
 */
public final class MsgProxy {
  private static Map<ProcessInfo, IProxyService> proxyCache =
          new HashMap<ProcessInfo, IProxyService>();

  private static Map<ProcessInfo, ICommServiceAdapter> adapterCache =
          new HashMap<ProcessInfo, ICommServiceAdapter>();

  private MsgProxy() {
  }

  /**
   * 根据processInfo获取通信服务.
   *
   * @param processInfo 对端进程信息
   * @return 返回通信服务提供者
   */
  public static CommService getCommService(ProcessInfo processInfo) {
    return ConnectManager.getCommService(processInfo);
  }

  /**
   * 获取CommServiceProxy.
   * <br>按对端进程缓存代理服务
   *
   * @param processInfo 对端进程信息
   * @return 返回通信服务提供者，连接失败时返回null
   */
  public synchronized static IProxyService getProxyService(
          ProcessInfo processInfo) {
    if (proxyCache.containsKey(processInfo)) {
      return proxyCache.get(processInfo);
    }

    // A null adapter means the connection failed; nothing is cached, so the next call tries to
    // connect again.
    ICommServiceAdapter adapter = getCommServiceAdapter(processInfo);
    if (adapter == null) {
      return null;
    }
    // The new proxy wraps the adapter cached under the same key, so a successful call leaves
    // entries in both maps.
    IProxyService service = new NEProxyService(adapter);
    proxyCache.put(processInfo, service);
    return service;
  }

  /**
   * 删除CommServiceProxy.
   * 删除缓存中的该值,一般用于资源释放,同时要将其从ConnectManager中删除并关闭连接
   *
   * @param processInfo 对端进程信息
   */
  public static void removeProxyService(ProcessInfo processInfo) {
    // This is the same class lock the synchronized static methods take, so removal cannot
    // interleave with creating the entries.
    synchronized (MsgProxy.class) {
      proxyCache.remove(processInfo);
      removeServiceAdapter(processInfo);
      // The connection is taken out of ConnectManager and closed, so a later lookup connects
      // afresh.
      CommService service = ConnectManager.removeService(processInfo);
      if (null != service) {
        CommHandle pService = (CommHandle) service;
        pService.close();
      }
    }
  }

  public synchronized static ICommServiceAdapter getCommServiceAdapter(
          ProcessInfo processInfo) {
    if (adapterCache.keySet().contains(processInfo)) {
      return adapterCache.get(processInfo);
    }
    CommService service = ConnectManager.connect(processInfo);
    if (service == null) {
      return null;
    }
    ICommServiceAdapter adapter = new CommServiceAdapterImpl(service);
    adapterCache.put(processInfo, adapter);
    return adapter;
  }

  /**
   * This drops only the adapter entry; the proxy cache and the ConnectManager connection are left
   * as they are.
   */
  public static void removeServiceAdapter(ProcessInfo processInfo) {
    synchronized (MsgProxy.class) {
      adapterCache.remove(processInfo);
    }
  }
}
