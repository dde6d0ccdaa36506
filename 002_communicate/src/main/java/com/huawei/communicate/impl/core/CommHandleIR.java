/*
 * Runs a message channel over an MrbIRConnector instead of a socket. connect records the process
 * identity and size limit, then newIRConnector starts a CommWriter on the connector's output and a
 * CommReader on its input, whose packets pass through a shared DataAccepter to one MsgDispatcher.
 * sendOutData hands packets to MrbIRDataProcessor, except packets addressed to this process, which
 * go straight back into the writer; a failed request gets a generated failure reply. When the
 * reader stops abnormally it calls handleError, which closes and rebuilds the connector while
 * keeping the accepter and dispatcher.
 */
package com.huawei.communicate.impl.core;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.IRWebClientFactory;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.MSGSyncReceiver;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.core.monitor.RegReqFrame;
import com.huawei.communicate.core.monitor.RespToRegFrame;
import com.huawei.communicate.util.CommonUtil;
import com.huawei.wrap.WrapUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Properties;

import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommHandleIR extends CommHandle {
	private static final Logger LOGGER = LoggerFactory.getLogger(CommHandleIR.class);
	private static final int RESULT_CODE_500 = 500;
	/**
	 * Volatile because these references are swapped by handleError on the reader's thread while
	 * sender threads read them.
	 */
	private volatile MrbIRWebService service = null;
	private volatile MrbIRConnector mrbIrConn = null;
	private volatile CommWriter writer = null;

	@Override
	public void connect(String host, int port, char desktopID, ProcessInfo procInfo, MSGListener listener)
			throws IOException, CommRegisterException {
		commListener = listener;
		this.desktopID = desktopID;
		procID = procInfo.getProcID();
		procHandle = procInfo.getProcHandle();
		// 默认10MB，可由imap.cfg中的PackageMaxSize覆盖
		msgMaxLength = 10485760;
		String imapcfg = WrapUtil.getImapConfigPath("imap.cfg");
		Properties imapPro = CommonUtil.getProperties(imapcfg);
		String maxBodySizeStr = imapPro.getProperty("PackageMaxSize");
		// The 10485760 default (10 × 1024 × 1024 bytes) stays when the key is absent; a value that
		// does not parse logs an error and keeps the default too.
		if (null != maxBodySizeStr) {
			try {
				msgMaxLength = Integer.parseInt(maxBodySizeStr);
			} catch (Exception e) {
				LOGGER.error("Integer.valueOf(maxBodySizeStr) error", e);
			}
		}
		LOGGER.info("imap PackageMaxSize : {}", Integer.valueOf(msgMaxLength));
		IRWebClientFactory.initSSL();
		if (Configuration.getInstance().isEnableMrbIRService()) {
			service = new MrbIRWebService();
			service.init(procInfo.getProcID(), procInfo.getProcHandle());
		}

		newIRConnector();
		// State becomes 1 only after the connector's reader and writer threads are running.
		state = 1;
	}

	private void newIRConnector() {
		// 1，建立连接
		mrbIrConn = new MrbIRConnector();
		// 2，建立Writer
		out = new BufferedOutputStream(mrbIrConn.getOutputStream());
		writer = new CommWriter(this, out);
		writer.start();
		// 3，建立Reader
		if (dataAccepter == null) {
			// The accepter and dispatcher are created once and reused across reconnects, so queued
			// packets and waiting receivers stay with the handle; only the streams, writer and
			// reader are new for each connection.
			dataAccepter = new DataAccepter();
		}
		in = new BufferedInputStream(mrbIrConn.getInputStream());
		reader = new CommReader(this, in, dataAccepter);
		reader.start();
		// 4，建立dispatcher
		if (dispatcher == null) {
			dispatcher = new MsgDispatcher(this, dataAccepter);
			dispatcher.start();
		}
	}

	/**
	 * 关闭物理连接本地资源
	 */
	private void closeIRConnector() {
		if (null != writer) {
			try {
				// Each reference is cleared only when its close succeeds, so a failed close leaves
				// it set.
				writer.close();
				writer = null;
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}

		if (reader != null) {
			try {
				// CommReader.close sets the reader's normalClose flag, so the reader's exit after
				// this does not call handleError again.
				reader.close();
				reader = null;
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}

		out = null;
		in = null;

		if (null != mrbIrConn) {
			mrbIrConn.close();
			mrbIrConn = null;
		}
	}

	@Override
	public void close() {
		// 1，取消dispatcher中receiver
		if (dispatcher != null) {
			try {
				dispatcher.cancelReceivers();
			} catch (Throwable e) {
				LOGGER.error("cancelReceivers handleError,.", e);
			}
		}

		// 2，关闭物理连接
		closeIRConnector();
		// 3，关闭CommHandle
		super.close();
		// Shuts down the factory whose SSL setup connect started with IRWebClientFactory.initSSL.
		IRWebClientFactory.shutdown();
	}

	@Override
	public short sendAsyncMessage(MSGHead head, FStruct data, MSGListener listener, int times)
			throws FStruException, IOException {
		// Each send overload sets state back to 1 before delegating to the base class.
		state = 1;
		return super.sendAsyncMessage(head, data, listener, times);
	}

	@Override
	public short sendAsyncMessage(MSGHead head, FStruct data, MSGListener listener)
			throws FStruException, IOException {
		state = 1;
		return super.sendAsyncMessage(head, data, listener);
	}

	@Override
	public int sendMessage(MSGHead head, FStruct data, MSGSyncReceiver recv, int time) {
		state = 1;
		return super.sendMessage(head, data, recv, time);
	}

	@Override
	public int sendMessage(MSGHead head, FStruct data, MSGSyncReceiver recv) {
		state = 1;
		return super.sendMessage(head, data, recv);
	}

	@Override
	public void sendOutData(MSGPacketExt packet, int timeout) throws IOException {
		boolean result = true;
		int resultCode = 200;
		try {
			MSGAdapter.adaptMSG(packet, timeout);
			// IRConn场景下，发送消息调用MrbIRDataProcessor
			// 进程内loopback消息，不新建物理连接，走本地模拟应答
			if (procID == packet.mheader.receiverProcID && procHandle == packet.mheader.receiverProcHandle) {
				LOGGER.warn("sendOutData: self msg loopback");
				// The packet's own bytes are queued to the writer as its reply, with no call to
				// MrbIRDataProcessor.
				sendRawRespone(packet.toByteInner());
				return;
			}
			// The millisecond timeout becomes whole seconds by integer division, for example 3500
			// gives 3 and anything below 1000 gives 0. A null result counts as failure with code
			// 500.
			String rsp = MrbIRDataProcessor.sentMrbIRData(packet, timeout / 1000);
			if (null == rsp) {
				result = false;
				resultCode = RESULT_CODE_500;
				sendMsgDispFailRsp(packet);
				LOGGER.error("sendOutData: forwar to IR fail, target has problem");
			}
		} catch (IOException e) {
			result = false;
			resultCode = RESULT_CODE_500;
			sendMsgDispFailRsp(packet);
			LOGGER.error(new StringBuilder("sendOutData: forwar to IR fail").toString());
			// The IOException is rethrown only after the failure reply has been queued.
			throw e;
		} finally {
			// Runs after success, failure and the loopback return alike; with tracking enabled, a
			// response message's tracker ends with true and 200 unless a failure set false and
			// 500.
			if (CommonUtil.isMRBTalcEnableTracker() && CommUtil.MessageType.isRspMsg(packet.mheader.msgType)) {
				LOGGER.info("end SS tracker");
				packet.endTrackerContext(result, resultCode);
			}
		}
	}

	/**
	 * Builds the reply by swapping every sender and receiver field, so it is addressed to the
	 * requester, and sets cmdHandle to the request's senderCmdHandle. Messages that are not
	 * requests get no reply.
	 */
	private void sendMsgDispFailRsp(MSGPacketExt packet) {
		// 只处理请求消息
		if (!CommUtil.MessageType.isReqMsg(packet.mheader.msgType)) {
			return;
		}
		MSGPacketExt rsp = new MSGPacketExt();
		rsp.mheader.protocolVer = packet.mheader.protocolVer;
		rsp.mheader.senderProcIP = 0;
		rsp.mheader.senderDeskID = packet.mheader.receiverDeskID;
		rsp.mheader.receiverDeskID = packet.mheader.senderDeskID;
		rsp.mheader.senderProcHandle = packet.mheader.receiverProcHandle;
		rsp.mheader.receiverProcHandle = packet.mheader.senderProcHandle;
		rsp.mheader.receiverProcID = packet.mheader.senderProcID;
		rsp.mheader.senderProcID = packet.mheader.receiverProcID;
		rsp.mheader.cmdCode = packet.mheader.cmdCode;
		rsp.mheader.msgType = 27;
		rsp.mheader.senderCmdHandle = 0;
		rsp.mheader.cmdHandle = packet.mheader.senderCmdHandle;
		rsp.mheader.senderModule = 0;
		rsp.mheader.receiverModule = packet.mheader.senderModule;
		rsp.mheader.errCode = 4;
		// Header-only reply, so no body bytes follow.
		rsp.mheader.contentLength = 0;
		// 构造sender端埋点信息
		MrbTrackerContext tracker = packet.getMrbTrackerContext();
		if (tracker != null) {
			MrbTrackerContext rspTracker = new MrbTrackerContext(tracker);
			rsp.setTrackerContext(rspTracker);
		}
		sendRawRespone(rsp.toByteInner());
	}

	public void sendRawRespone(byte[] data) {
		if (null != writer) {
			// Synchronizing on the writer serializes concurrent callers; while the writer is null,
			// between close and reconnect, the data is logged as lost and dropped.
			synchronized (writer) {
				writer.sendToBuffer(data);
			}
		} else {
			LOGGER.error("writer is null");
		}
	}

	@Override
	public void handleError() {
		// A call made while the flag is set returns at once without touching the connector.
		if (handleErrorStarted) {
			LOGGER.info("come in handleError, but another thread already start a handleError, here just return.");
			return;
		}

		handleErrorStarted = true;
		LOGGER.info("come in handleError, procID = {}", Integer.valueOf(procID));

		// The old connector is closed first, which marks its reader as normally closed, and then a
		// new one is built; the flag is cleared only after newIRConnector returns.
		closeIRConnector();
		newIRConnector();

		LOGGER.info("Reconnect success!");
		handleErrorStarted = false;
	}

	@Override
	@Deprecated
	public int sendRegReqMsgToMDP(byte msgType, RegReqFrame sendFrame, RespToRegFrame respFrame) {
		LOGGER.warn("use imapreginfo*.cfg instead!");
		return 0;
	}

}
