package com.huawei.communicate.core;

/**
 * <p>Description: 连接服务管理接口</p>
 * <p>Remarks: 目前提供单连接获取和监听接口，
 * 使用方仅保存handler,在取该handler时使用getCommService方法，使用完毕需要调用deleteCommService删除.
 *</p>
 */
public interface CommManageService {
    /**
     * 获取CommHandle.
     *
     * @return 通信连接句柄
     */
    CommService getCommService();

    /**
     * 删除CommHandle.
     *
     * @param commHandle 通信连接句柄
     */
    void deleteCommService(CommService commHandle);

    /**
     * 添加CommListener.
     *
     * @param commListener 通信监听器
     */
    void addCommListener(MSGListener commListener);

    /**
     * 删除CommListener.
     *
     * @param commListener 通信监听器
     */
    void removeCommListener(MSGListener commListener);
}
