/*
 * Defines the one-byte codes placed in the regType field of a registration request, covering visit
 * and command registration, shield modules, and connection close and restore notifications.
 */
package com.huawei.communicate.core.monitor;

public class RegReqType {

    // 注册访问模块请求
    public static final byte REG_VISIT = 0x01;
    // 注册访问模块请求
    public static final byte REG_CMD = 0x01;
    // 去注册访问模块请求
    public static final byte UNREG_VISIT = 0x02;
    // 去注册访问模块请求
    public static final byte UNREG_CMD = 0x02;
    // 去注册该注册者所有访问模块
    public static final byte UNREG_VISIT_ALL = 0x03;
    // 去注册该注册者所有访问模块
    public static final byte UNREG_CMD_ALL = 0x03;
    // 增加屏蔽模块（MDP批量配置发送之间消息队列隔离使用）
    public static final byte REG_SHIELD = 0x04;
    // 删除屏蔽模块（MDP批量配置发送之间消息队列隔离使用）
    public static final byte UNREG_SHIELD = 0x05;
    // 删除所有屏蔽模块
    public static final byte UNREG_SHIELD_ALL = 0x06;
    // 注册连接关闭通知请求
    public static final byte REG_CONN_CLOSE = 0x07;
    // 去注册连接关闭通知请求
    public static final byte UNREG_CONN_CLOSE = 0x08;
    // 注册连接恢复通知请求
    public static final byte REG_CONN_RESTORE = 0x09;
    // 去注册连接恢复通知请求
    public static final byte UNREG_CONN_RESTORE = 0x0A;

}
