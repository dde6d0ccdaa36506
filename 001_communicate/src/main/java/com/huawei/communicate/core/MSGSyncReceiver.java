/*
 * Collects the packets of one reply for a thread that waits on this object's monitor and then
 * reads flag. Each valid packet is stored; the last packet, a validation error, a timeout, reset
 * or cancel sets flag and wakes the waiters through notifyReceiver.
 */
package com.huawei.communicate.core;

import java.util.List;
import java.util.Vector;

/**
 * 同步消息接收者，该类提供对返回的，详细的应对方法.
 *
 */
public class MSGSyncReceiver implements MSGListener {
	//定义flag，=1，同步等待；=0同步接收到MSG；=－1等待超时；=－3等待被取消.负数都是错误
	private int flag = 1;
	private List m_packets = new Vector();

	/**
	 * 接收应答消息.
	 * @param msg MSGPacketExt: 回应消息
	 * @return true消息处理完毕, false消息未处理完毕.
	 */
	public final boolean receiveMessage(MSGPacketExt msg) {
		// An invalid packet sets flag to the checkValidPacket result and returns true, which ends
		// delivery of this reply.
		if (!isValidPacket(msg)) {
			return true;
		}
		// 收一包加一包
		m_packets.add(msg);
		if (isFinish(msg)) {
			notifyReceiver(0);
			return true;
		} else {
			return false;
		}
	}

	private boolean isFinish(MSGPacketExt msg) {
		if ((msg.mheader.commFlag & 0x80) != 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 当Command超时时，Dispatcher会调用此方法.
	 * @param cmdCode int: Command的命令号
	 * @param cmdHandle Character: Command的命令句柄
	 */
	public final void timeout(int cmdCode, Character cmdHandle) {
		// Only flag changes to -1; packets already collected stay readable.
		notifyReceiver(-1);
	}

	/**
	 * 获得返回的数据包(可同步、也可异步).
	 * @return MSGPacketExt[]
	 */
	public final MSGPacketExt[] getResults() {
		int size = m_packets.size();
		if (size > 0) {
			MSGPacketExt[] ms = new MSGPacketExt[size];
			m_packets.toArray(ms);
			return ms;
		} else {
			return new MSGPacketExt[0];
		}
	}

	/**
	 * 只会得到第一个数据包(只应用于同步).
	 * @return MSGPacketExt
	 */
	public final MSGPacketExt getResult() {
		if (!m_packets.isEmpty()) {
			return (MSGPacketExt) m_packets.get(0);
		} else {
			return null;
		}
	}

	/**
	 * 设置标志位.
	 * @param val int: FLAG的值
	 */
	public void setFlag(int val) {
		flag = val;
	}

	/**
	 * 获取标志位.
	 * @return int
	 */
	public int getFlag() {
		return flag;
	}

	/**
	 * 通知在wait的线程.
	 * 清空此对象中的列表
	 */
	public void reset() {
		notifyReceiver(1);
		m_packets.clear();
	}

	/**
	 * 通知在wait的线程.
	 * 清空此对象中的列表
	 */
	final void cancel() {
		// Acts only while flag is 2; in any other state cancel does nothing.
		if (this.flag != 2) {
			return;
		}

		notifyReceiver(3);
		m_packets.clear();
	}

	/**
	 * Synchronized because notifyAll requires holding this object's monitor, the same one the
	 * waiters use.
	 */
	private synchronized void notifyReceiver(int flagValue) {
		this.flag = flagValue;
		notifyAll();
	}

	private boolean isValidPacket(MSGPacketExt msg) {
		int result = CommUtil.checkValidPacket(msg);
		if (result == Integer.MIN_VALUE) {
			return true;
		}
		notifyReceiver(result);
		return false;
	}
}
