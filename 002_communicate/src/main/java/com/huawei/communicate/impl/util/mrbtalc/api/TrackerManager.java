package com.huawei.communicate.impl.util.mrbtalc.api;

import com.huawei.communicate.util.mrbtalc.api.Tracker;

/**
 * 功能简述:Tracker管理类，目前统一存在两种tracker：一种是客户端的、一种是服务端的。 对于不同种类的端的管理规则不完全一样
 *
 */
public abstract class TrackerManager {

    /**
     * 功能描述: 创建一个客户端tracker并返回
     *
     * @param async 是否异步， 用于标识异步调用
     * @return 返回客户端的tracker
     */
    public abstract Tracker createTracker(boolean async);

    /**
     * 功能描述: 判断处理拦截列表后是否需要保留tracker信息
     *
     * @return tracker开关状态
     */
    public abstract boolean enableTracker();

    /**
     * 功能描述: 获取当前线程保存的tracker
     *
     * @return 线程局部存储的tracker
     */
    public abstract Tracker getCurrentTracker();

    /**
     * 功能描述: 保存本地线程的tracker
     *
     * @param traceId 采样数据id
     * @param spanId 采样spanid
     * @param tracker 线程的tracker
     */
    public abstract void setCurrentTracker(String traceId, String spanId, Tracker tracker);

    /**
     * 功能描述: 清理本地线程的tracker
     */
    public abstract void clearCurrentTracker();

    /**
     * 功能描述: 添加tracker
     *
     * @param traceId 采样traceId
     * @param spanId 采样spanId
     * @param tracker tracker实例
     */
    public abstract void addTracker(String traceId, String spanId, Tracker tracker);

    /**
     * 功能描述: 获取对应的tracker
     *
     * @param traceId 采样traceId
     * @param spanId 采样spanId
     * @return 返回获取的tracker信息
     */
    public abstract Tracker getTracker(String traceId, String spanId);

    /**
     * 功能描述: 移除tracker
     *
     * @param traceId 采样traceId
     * @param spanId 采样spanId
     */
    public abstract void removeTracker(String traceId, String spanId);

    /**
     * 功能描述: 添加tracker的句柄对应
     *
     * @param traceId 采样traceId
     * @param spanId 采样spanId
     * @param binder 返回的binderId
     */
    public abstract void addTrackerHandle(String traceId, String spanId, Character binder);

    /**
     * 功能描述: 移除tracker的句柄对应
     *
     * @param binderId binder id
     */
    public abstract void removeTrackerHandle(Character binderId);

    /**
     * 功能描述: 服务端调用。创建一个本地线程的服务端tracker 若当前线程没有则新建一个
     *
     * @return 线程局部存储的服务端的tracker
     */
    public abstract Tracker getServerTracker();

    /**
     * 功能描述: 返回本地服务端的tracker
     *
     * @param create true：不存在tracker则创建一个、false：不存在直接返回null
     * @return 服务端的tracker
     */
    public abstract Tracker getServerTracker(boolean create);

    /**
     * 功能描述: 创建一个本地线程的客户端tracker 若当前线程没有则新建一个
     *
     * @return 线程局部存储的tracker
     */
    public abstract Tracker getClientTracker();

    /**
     * 功能描述: 返回本地的客户端的tracker
     *
     * @param create true：不存在tracker则创建一个、false：不存在直接返回null
     * @return 客户端的tracker
     */
    public abstract Tracker getClientTracker(boolean create);

    /**
     * 功能描述: 用于释放本地线程调用的服务端的tracker
     * 
     * @param tracker 服务端的tacker
     */
    public abstract void releaseSrvTracker(Tracker tracker);

    /**
     * 功能描述: 用于释放本地线程调用客户端的tracker
     * 
     * @param tracker 客户端的tracker
     */
    public abstract void releaseCltTracker(Tracker tracker);

    /**
     * 功能描述: 超时后tracker信息管理
     * 
     * @param traceId 采样字段id
     * @param spanId tracker采样spanId
     */
    public abstract void timeout(String traceId, String spanId);

    /**
     * 功能描述: 超时后tracker信息管理
     * 
     * @param binderId trackderHandle
     */
    public abstract void timeout(Character binderId);

    /**
     * 功能描述: 停止采样
     */
    public abstract void stop();
}
