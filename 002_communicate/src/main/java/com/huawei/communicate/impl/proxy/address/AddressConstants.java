/*
 * Holds integer constants for command-code addressing, grouped as static fields in nested holder
 * classes: a failure code, command codes, process and module identifiers, owner types and load
 * statuses. The constants carry no state and need no call order.
 */
package com.huawei.communicate.impl.proxy.address;

/**
 * 命令码寻址相关常量定义
 * 
 */
public final class AddressConstants {
    /** 失败 */
    public static final int FAILURE = 0x42000012;
    
    /**
     * The private constructor blocks instantiation from outside, so the outer class is used only
     * through its static members.
     */
    private AddressConstants()
    {

    }
    
    
    /**
     * 命令码定义
     * 
     */
    public static class CmdCodes
    {
        /** 获取所有管理组。 */
        public static final int TECMDCODE_GET_ALLEMGROUP = 0x115003;
        /** 获取命令码参数(单个)。 */
        public static final int TECMDCODE_GET_NEMGRCMD_SIGNLE   = 0x115007;
        /** 获取NEMGR模块当前支持的设备类型 */
        public static final int TECMDCODE_GET_NEMGR_SUPPORT_DEV_TYPE = 0x227003;
        /** 获取指定类型关联进程 */
        public static final int TECMDCODE_GET_EMPROC_BY_PROCTYPE = 0x3FFBC7;
        /** 重新加载服务信息通知 */
        public static final int FRAMECMDCODE_RELOAD_SVC_INFO = 0x3FFBDD;
        /** 获取设备实例 */
        public static final int TECMDCODE_GET_DEV_INST = 0x227005;
        
        /** 获取指定模块所属进程 */
        public static final int TECMDCODE_GET_DEVOWNER  = 0x227002;
        
        /** 获取所有指定模块所属进程 */
        public static final int TECMDCODE_GET_ALLDEVOWNER = 0x227006;
        
        /** 通知NEMGR模块添加网元。*/
        public static final int TECMDCODE_NOTIFY_NEMGR_ADD_NE = 0x227007;

        /** 通知NEMGR模块删除网元。*/
        public static final int TECMDCODE_NOTIFY_NEMGR_DEL_NE = 0x227008;

        /** 通知NEMGR模块转移网元。*/
        public static final int TECMDCODE_NOTIFY_NEMGR_TRANS_NE = 0x115002;
        
        /** 获取命令码参数。 */
        public static final int TECMDCODE_GET_NEMGRCMD = 0x115006;
    }
    
    /**
     * RECEIVERMODULEID and CMD_MC_MODULE_ID are both 0, so the two values cannot be told apart at
     * runtime.
     */
    public static class ProcessDefine
    {
        /** modid、processid信息对应处理模块ID。 */
        public static final byte RECEIVERMODULEID = 0;
        
        /**
         * Declared as char, so this is an unsigned 16-bit value that widens to int without sign
         * extension.
         */
        public static final  char U2KRECPROCID        = 0xBB9;
        
        public static final byte CMD_MC_MODULE_ID      = 0;
    }
    
    /**
     * This class is package-private, so only this package can use these owner types.
     */
    static class OwnerType
    {
        public static final int NEMGR = 0;
        public static final int EMGROUP = 1;
    }
    /**
     *  加载状态
     * 
     */
    public static class LoadStatus
    {
        /**
         * These are three distinct int states, numbered 0, 1 and 2.
         */
        public static final int INIT = 0;
        public static final int LOADING = 1;
        public static final int COMPLETE = 2;
    }
}
