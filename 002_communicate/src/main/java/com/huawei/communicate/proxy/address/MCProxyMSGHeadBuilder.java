/*
 * Builds MC proxy message heads by taking a head for the command code from MSGHeadBuilder, then
 * setting a fixed receiver process ID and the given receiver module.
 */
package com.huawei.communicate.proxy.address;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.proxy.MSGHeadBuilder;

/**
 * MC MSG HEAD构造器
 */
public class MCProxyMSGHeadBuilder {
	private MCProxyMSGHeadBuilder() {}

	public static MSGHead buildMSGHead(int cmdCode) {
		// Delegates with receiver module 0.
		return buildMSGHead(cmdCode, (byte) 0);
	}

	public static MSGHead buildMSGHead(int cmdCode, byte moduleID) {
		MSGHead head = MSGHeadBuilder.createMSGHead(cmdCode);
		// Every head built here gets the same receiver process ID, whatever the command code.
		head.receiverProcID = 0x0bb9;
		head.receiverModule = moduleID;
		return head;
	}
}
