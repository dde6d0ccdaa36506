/*
 * Checked exception for communication registration failures; the no-argument form uses its own
 * class name as the message.
 */
package com.huawei.communicate.core;

/**
 * <p>Description: 通信注册异常信息</p>
 */
public class CommRegisterException extends Exception {
    public CommRegisterException() {
        super("CommRegisterException");
    }

    public CommRegisterException(String err) {
        super(err);
    }
}
