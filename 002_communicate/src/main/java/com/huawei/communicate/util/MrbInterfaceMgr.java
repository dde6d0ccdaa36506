/*
 * Keeps one process-wide IMrbInterface: callers get the lazily created singleton through
 * INSTANCE(), install an implementation with register, and should check isRegMrb before calling
 * getInterface, which returns null until something is registered.
 */
package com.huawei.communicate.util;

/**
 * 客户端通信管理
 *
 */
public class MrbInterfaceMgr {
    /**
     * 底层调MRB的接口
     */
    private IMrbInterface mrbInterface = null;

    /**
     * 本对象
     */
    private static volatile MrbInterfaceMgr mrbInterfaceMgr = null;

    /**
     * 构造函数
     */
    private MrbInterfaceMgr() {
    }

    /**
     * 实例获取
     *
     * @return 获取实例
     */
    public static MrbInterfaceMgr INSTANCE() {
        if (mrbInterfaceMgr == null) {
            synchronized (MrbInterfaceMgr.class) {
                // Checked again under the class lock so that two threads racing past the first
                // check still create only one instance.
                if (mrbInterfaceMgr == null) {
                    mrbInterfaceMgr = new MrbInterfaceMgr();
                }
            }
        }
        return mrbInterfaceMgr;
    }

    /**
     * 注册底层MRB接口
     *
     * @param mrbInterface MRB接口
     */
    public synchronized void register(IMrbInterface mrbInterface) {
        // A later call replaces any earlier interface, and passing null makes isRegMrb return
        // false again.
        this.mrbInterface = mrbInterface;
    }

    /**
     * 是否已经注册了底层MRB接口
     *
     * @return 如果已注册则返回true, 反之返回false
     */
    public boolean isRegMrb() {
        if (null != mrbInterface) {
            return true;
        }
        return false;
    }

    /**
     * 获取底层MRB的接口
     *
     * @return mrbInterface MRB接口
     */
    public IMrbInterface getInterface() {
        return mrbInterface;
    }
}
