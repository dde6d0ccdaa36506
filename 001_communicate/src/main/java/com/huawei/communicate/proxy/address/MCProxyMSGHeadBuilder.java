/*
 * Builds message headers for a command code, sent to one fixed receiver process and a given
 * module, with module 0 used when none is given.
 */
package com.huawei.communicate.proxy.address;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.proxy.MSGHeadBuilder;

/**
 * @Desc ：消息头的创建
 */
class MCProxyMSGHeadBuilder {

	/**
	 * @Desc : 创建发往默认模块的消息头
	 * @param cmdCode 命令码
	 * @return 消息头
	 */
	static MSGHead buildMSGHead(int cmdCode) {
		return buildMSGHead(cmdCode, (byte) 0);
	}

	/**
	 * Takes the header from the shared builder for the command code, then overwrites its receiver
	 * process and module fields.
	 */
	static MSGHead buildMSGHead(int cmdCode, byte moduleID) {

		MSGHead head = MSGHeadBuilder.createMSGHead(cmdCode);
		head.receiverProcID = '\u0bb9';
		head.receiverModule = moduleID;
		return head;
	}
}
