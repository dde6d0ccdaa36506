/*
 * Reconnector subclass that answers true to every isContinue call, whatever the retry count.
 */
package com.huawei.communicate.core;

import com.huawei.communicate.impl.core.Reconnector;

import java.util.Properties;

public class PermanentReconnector extends Reconnector {
	public PermanentReconnector(Properties params) {
		super(params);
	}

	protected boolean isContinue(int retrys) {
		return true; // reconnect permanently. 
	}
}
