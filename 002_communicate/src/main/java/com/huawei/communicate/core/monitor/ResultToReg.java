/*
 * Lists the result codes carried in the result byte of a registration reply, where 0x00 means
 * success.
 */
package com.huawei.communicate.core.monitor;

public class ResultToReg {

    // 注册成功,已经存在该注册码，注销标示为0
    public static final byte REG_SUCCESS = 0x00;

    // 注册同一个请求有效期内，不能再次注册
    public static final byte REG_FAILURE_SAME = 0x01;

    // 注册不合法，处理机或者进程字段不合法
    public static final byte REG_FAILURE_INVALID = 0x02;

    // 注册条件不存在，非法注销
    public static final byte REG_FAILURE_NOTEXIST = 0x03;
}
