/*
 * Checked exception declared by connect; the no-argument form uses its own class name as the
 * message.
 */
package com.huawei.communicate.impl.core;

public class CommRegisterException extends Exception {

	private static final long serialVersionUID = 2552637892686547611L;

    public CommRegisterException() {
        super("CommRegisterException");
    }

    /**
     * 
     * @param err
     *            String
     */
    public CommRegisterException(String err) {
        super(err);
    }

}
