package com.huawei.communicate.core;

import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.util.threadpool.ThreadPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;
import java.util.Timer;

import net.commustru.fstru.FStruEncoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 通信实现类.
 * </p>
 * <p>
 * 所有的客户端对象实现CommService内部对应通过CommHandle进行通信操作
 * <li>提供进程都Proxy注册,重连,建链,关闭等普通操作</li>
 * 
 * </p>
 * 
 */
public class CommHandle implements CommService {

	private static Logger logger = LoggerFactory.getLogger(CommHandle.class);

	private static final int HAND_INTERVAL = 10000;
	private static final int MIN_HANDSHAKE_INTERVAL = 20000;
	private static final int REGISTER_DATA_LEN = 15;
	private static final int MDP_DATA_LEN = 4;
	private static final int MDP_MSGLEN_OFFSET = 5;
	private static final int REGISTER_TIMEOUT = 40000; // 注册发送超时时间，单位毫秒
	static final int MIN_TIMEOUT = 1000;
	private static final int DEFAULT_TIMEOUT = 30000;
	private static final int DEFAULT_HANDSHAKE_TIMEOUT = 60000;
	private static final int ONE_SECOND = 1000;
	private static final int MSG_SIZE_OVERFLOW = -1;

	private String hostName = null;
	private int hostPort = -1;
	private String remoteIP = null;
	private int remotePort = -1;
	private boolean isProxy = false;
	private volatile Socket socket = null;
	private volatile BufferedInputStream in = null;
	private volatile BufferedOutputStream out = null;
	private volatile DataAccepter dataAccepter = null;
	private volatile CommReader reader = null;
	private volatile MsgDispatcher dispatcher = null;
	int timeout = DEFAULT_TIMEOUT;
	private volatile Timer shakeTimer = null;
	private volatile HandShakeTask shakeTask = null;
	private volatile char desktopID = 0;
	private volatile char procID = 0;
	private volatile char procHandle = 0;
	private volatile byte state = -4;
	private volatile MSGListener commListener = null;
	private static volatile int shakeHandTimeOut = DEFAULT_HANDSHAKE_TIMEOUT;
	private volatile SSLConnector sslConnector = null;
	private volatile boolean isRegistered = false;
	private volatile MSGPacketExt handShakeMsg = null;
	private volatile long lastEchoTime = 0;
	private volatile CommStateListener stateListener = null;
	private static volatile Reconnector reconnetor = new Reconnector(
			new Properties());
	private volatile int msgMaxLength = 4194304;
	private static final int RETRY_COUNT = 3;
	private volatile boolean closed = false;
	private volatile int regCount = 0;

	public void connect(String proxyHost, int proxyPort, String MDPIP,
			int MDPPort, char desktopID, ProcessInfo procInfo,
			MSGListener listener) throws IOException, CommRegisterException {
		this.commListener = listener;
		this.isProxy = true;
		this.remoteIP = MDPIP;
		this.remotePort = MDPPort;

		connect(proxyHost, proxyPort, desktopID, procInfo);
	}

	public void connect(String host, int port, char desktopID,
			ProcessInfo procInfo, MSGListener listener) throws IOException,
			CommRegisterException {
		this.commListener = listener;
		this.isProxy = false;

		connect(host, port, desktopID, procInfo);
	}

	public void connect(String hostName, int hostPort, char desktopID,
			ProcessInfo procInfo) throws IOException, CommRegisterException {
		this.isRegistered = false;
		this.closed = false;

		int retry = 0;
		while (!openSocket(hostName, hostPort)) {
			if (RETRY_COUNT > retry++) {
				try {
					Thread.sleep(ONE_SECOND);
				} catch (InterruptedException e) {
					logger.error("openSocket()", e);
				}

				if (RETRY_COUNT == retry) {
					throw new IOException("Can't open socket or I/O stream");
				} else {
					logger.error("Failed to connect to MDP, remaining retry count: "
							+ (RETRY_COUNT - retry));
				}
			} else {
				break;
			}
		}

		this.desktopID = desktopID;
		this.procID = procInfo.getProcID();
		this.procHandle = procInfo.getProcHandle();
		this.dataAccepter = new DataAccepter();
		this.reader.setAccepter(this.dataAccepter);
		this.dispatcher = new MsgDispatcher(this, this.dataAccepter);
		this.dispatcher.start();

		this.state = 1;

		int ret = registProcess();
		if (ret != 0) {
			if (RETRY_COUNT > regCount++) {
				MSGListener listener = this.commListener;
				close();

				logger.error("Failed to register to MDP, remaining retry count: "
						+ (RETRY_COUNT - regCount));

				if (RETRY_COUNT == regCount) {
					regCount = 0;
					throw new CommRegisterException();
				}

				this.commListener = listener;
				connect(hostName, hostPort, desktopID, procInfo);
				return;
			}
		}
		regCount = 0;

		this.isRegistered = true;

		startHandShake();

		this.hostName = hostName;
		this.hostPort = hostPort;
	}

	private boolean openSocket(String hostName, int hostPort) {
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("Open socket with ");
			buf.append(hostName);
			buf.append(':');
			buf.append(hostPort);
			logger.info(buf.toString());

			if (this.sslConnector != null) {
				this.socket = this.sslConnector
						.createSSLSocket(hostName, hostPort);
			} else {
				this.socket = new Socket(hostName, hostPort);
			}

			if (this.socket == null) {
				logger.error("Open socket failed! ");
				return false;
			}

			this.socket.setTcpNoDelay(true);
		} catch (IOException ioe) {
			logException(ioe);
			return false;
		} catch (Exception e) {
			logException(e);
			return false;
		}

		try {
			this.out = new BufferedOutputStream(this.socket.getOutputStream());
			this.in = new BufferedInputStream(this.socket.getInputStream());
		} catch (Exception e) {
			try {
				if (out != null) {
					out.close();
					out = null;
				}
			} catch (Exception e1) {
				logException(e1);
			}

			try {
				socket.close();
				socket = null;
			} catch (Exception e2) {
				logException(e2);
			}

			return false;
		}

		if (this.isProxy) {
			if (!handShakeWithProxy()) {
				closeSocket();
				return false;
			}
		}
		this.reader = new CommReader(this, this.in, this.dataAccepter);

		this.reader.start();

		return true;
	}

	private boolean handShakeWithProxy() {
		Sock5MethodRequest methodRequest = null;
		Sock5MethodResponse methodResponse = null;
		Sock5Request connectRequest = null;
		Sock5Request connectResponse = null;
		int len = 0;
		final int maxLen = 10;
		byte[] bytes = new byte[maxLen];

		try {
			methodRequest = new Sock5MethodRequest();

			out.write(methodRequest.toByte());
			out.flush();

			len = in.read(bytes, 0, 2);

			methodResponse = new Sock5MethodResponse();
			if (len < 2) {
				throw new Exception("request authentic method error!");
			}

			methodResponse.fromByte(bytes);
			if (methodResponse.method == '\u00ff') {
				throw new Exception("request authentic method error!");
			}

			connectRequest = new Sock5Request();
			connectRequest.remoteIp = this.remoteIP;
			connectRequest.port = (short) this.remotePort;

			out.write(connectRequest.toByte());
			out.flush();

			len = in.read(bytes, 0, 10);

			connectResponse = new Sock5Request();
			if (len < 10) {
				throw new Exception("request  connect from proxy error!");
			}

			connectResponse.fromByte(bytes);
			if (connectResponse.command != 0) {
				throw new Exception("request  connect from proxy error!");
			}

			return true;
		} catch (Exception ex) {
			logException(ex);
			return false;
		}
	}

	private int registProcess() {
		MSGHead head = new MSGHead();
		head.senderDeskID = this.desktopID;
		head.receiverDeskID = 0;
		head.senderProcHandle = this.procHandle;
		head.receiverProcHandle = 0;
		head.senderProcID = this.procID;
		head.receiverProcID = '\u0002';
		if (procHandle == 0) {
			head.msgType = 3;
		} else {
			head.msgType = 17;
		}

		head.cmdCode = 0;
		head.contentLength = REGISTER_DATA_LEN;

		byte[] data = new byte[REGISTER_DATA_LEN];
		MSGPacketExt msg = new MSGPacketExt(head, data);

		MSGSyncReceiver recv = new MSGSyncReceiver();
		sendRegisterMessage(msg, recv);

		synchronized (recv) {
			if (recv.getFlag() == 1) {
				recv.setFlag(2);

				try {
					recv.wait();
				} catch (InterruptedException ex) {
					logException(ex);
					recv.setFlag(3);
				}
			}
		}

		int result = recv.getFlag();
		if (result == 0) {
			MSGPacketExt packet = recv.getResult();
			this.procHandle = packet.mheader.receiverProcHandle;
			this.desktopID = packet.mheader.receiverDeskID;
			byte[] lengthBytes = new byte[4];
			System.arraycopy(packet.getData(), MDP_MSGLEN_OFFSET, lengthBytes,
					0, MDP_DATA_LEN);
			this.msgMaxLength = CommUtil.bytesToInt(lengthBytes);
			logger.info("Max length of message:" + msgMaxLength);

			StringBuilder buf = new StringBuilder();
			buf.append("Register to MDP success: procID = " + (int) this.procID);
			buf.append(", procHandle = " + (int) this.procHandle);
			logger.info(buf.toString());

			return 0;
		} else {
			logger.error("Register to MDP failed:" + result);
			return result;
		}
	}

	private void sendRegisterMessage(final MSGPacketExt msg,
			final MSGSyncReceiver recv) {
		Thread t = new Thread("RegisterMessage Thread") {
			@Override
			public void run() {
				try {
					sendAsyncMessage(msg, recv, REGISTER_TIMEOUT);
				} catch (IOException ioe) {
					logException(ioe);
					synchronized (recv) {
						recv.setFlag(-3);
						recv.notifyAll();
					}
				} catch (Exception e) {
					logException(e);
					synchronized (recv) {
						recv.setFlag(-2);
						recv.notifyAll();
					}
				}
			}
		};

		t.start();
	}

	private void startHandShake() {
		this.shakeTimer = new Timer();
		this.shakeTask = new HandShakeTask(this);
		this.shakeTimer.schedule(this.shakeTask, HAND_INTERVAL, HAND_INTERVAL);
	}

	/**
	 * 同步消息发送.
	 * 
	 * @param msg
	 *            所要发送的带包头的消息,消息体为byte数组
	 * @param recv
	 *            同步接收器
	 * @return 操作成功或返回错误码
	 */
	public int sendMessage(MSGPacketExt msg, MSGSyncReceiver recv) {
		return sendMessage(msg, recv, this.timeout);
	}

	/**
	 * 同步消息发送指定超时时间.
	 * 
	 * @param msg
	 *            所要发送的带包头的消息,消息体为byte数组
	 * @param recv
	 *            同步接收器
	 * @param time
	 *            超时时间
	 * @return 操作成功或返回错误码
	 */
	public int sendMessage(MSGPacketExt msg, MSGSyncReceiver recv, int time) {
		if (recv == null) {
			throw new IllegalArgumentException("MSGSyncReceiver is null.");
		}
		synchronized (recv) {
			short cmd_handle = -1;

			try {
				cmd_handle = sendAsyncMessage(msg, recv, time);

				if (cmd_handle == -1) {
					return -2;
				}

				recv.setFlag(2);
				recv.wait();
			} catch (IOException ioerr) {
				logException(ioerr);
				this.dispatcher.removeReceiver(Character
						.valueOf((char) cmd_handle));
				return -3;
			} catch (InterruptedException exp) {
				logException(exp);
			}

			this.dispatcher.removeReceiver(Character.valueOf((char) cmd_handle));
		}

		return recv.getFlag();
	}

	/**
	 * 同步回调消息发送.
	 * 
	 * @param msg
	 *            所要发送的带包头的消息,消息体为byte数组
	 * @param recv
	 *            回调接收器
	 * @return 操作成功或返回错误码
	 */
	public int sendMessage(MSGPacketExt msg, AppAidedMsgSyncReceiver recv) {
		return sendMessage(msg, recv, this.timeout);
	}

	/**
	 * 同步回调消息发送指定超时时间.
	 * 
	 * @param msg
	 *            所要发送的带包头的消息,消息体为byte数组
	 * @param recv
	 *            回调接收器
	 * @param time
	 *            超时时间
	 * @return 操作成功或返回错误码
	 */
	public int sendMessage(MSGPacketExt msg, AppAidedMsgSyncReceiver recv,
			int time) {
		if (recv == null) {
			throw new IllegalArgumentException("AppAidedMsgSyncReceiver is null.");
		}

		synchronized (recv) {
			short cmd_handle = -1;

			try {
				cmd_handle = sendAsyncMessage(msg, recv, time);

				if (cmd_handle == -1) {
					return -2;
				}

				recv.setFlag(2);
				recv.wait();
			} catch (IOException ioerr) {
				logException(ioerr);
				this.dispatcher.removeReceiver(Character
						.valueOf((char) cmd_handle));
				return -3;
			} catch (InterruptedException exp) {
				logException(exp);
			}
			this.dispatcher.removeReceiver(Character.valueOf((char) cmd_handle));
		}

		return recv.getFlag();
	}

	/**
	 * 同步回调分包消息发送指定超时时间.
	 * 
	 * @param msgs
	 *            所要发送的带包头的消息组,消息体为byte数组
	 * @param recv
	 *            回调接收器
	 * @param time
	 *            超时时间
	 * @return 操作成功或返回错误码
	 */
	public int sendMessage(MSGPacketExt[] msgs, AppAidedMsgSyncReceiver recv,
			int time) {
		if (recv == null) {
			throw new IllegalArgumentException("AppAidedMsgSyncReceiver is null.");
		}

		synchronized (recv) {
			short cmd_handle = -1;

			try {
				cmd_handle = sendAsyncMessage(msgs, recv, time);

				if (cmd_handle == -1) {
					return -2;
				}

				recv.setFlag(2);
				recv.wait();
			} catch (IOException ioerr) {
				logException(ioerr);
				this.dispatcher.removeReceiver(Character
						.valueOf((char) cmd_handle));
				return -3;
			} catch (InterruptedException exp) {
				logException(exp);
			}
			this.dispatcher.removeReceiver(Character.valueOf((char) cmd_handle));
		}

		return recv.getFlag();
	}

	public int sendMessage(MSGHead head, FStruct data, MSGSyncReceiver recv) {
		return sendMessage(head, data, recv, this.timeout);
	}

	public int sendMessage(MSGHead head, FStruct data, MSGSyncReceiver recv,
			int time) {
		if (recv == null) {
			throw new IllegalArgumentException("MSGSyncReceiver is null.");
		}

		synchronized (recv) {
			short cmd_handle = -1;

			try {
				cmd_handle = sendAsyncMessage(head, data, recv, time);

				if (cmd_handle == -1) {
					return -2;
				}

				recv.setFlag(2);
				recv.wait();
			} catch (FStruException asnErr) {
				logException(asnErr);
				this.dispatcher.removeReceiver(Character
						.valueOf((char) cmd_handle));
				return -2;
			} catch (IOException ioerr) {
				logException(ioerr);
				this.dispatcher.removeReceiver(Character
						.valueOf((char) cmd_handle));
				return -3;
			} catch (InterruptedException exp) {
				logException(exp);
			}
			this.dispatcher.removeReceiver(Character.valueOf((char) cmd_handle));
		}

		return recv.getFlag();
	}

	public int sendMessage(MSGHead head, FStruct data,
			AppAidedMsgSyncReceiver recv) {
		return sendMessage(head, data, recv, this.timeout);
	}

	public int sendMessage(MSGHead head, FStruct data,
			AppAidedMsgSyncReceiver recv, int time) {
		if (recv == null) {
			throw new IllegalArgumentException("AppAidedMsgSyncReceiver is null.");
		}

		synchronized (recv) {
			short cmd_handle = -1;

			try {
				cmd_handle = sendAsyncMessage(head, data, recv, time);

				if (cmd_handle == -1) {
					return -2;

				}

				recv.setFlag(2);
				recv.wait();
			} catch (FStruException asnErr) {
				logException(asnErr);
				return -2;
			} catch (IOException ioerr) {
				logException(ioerr);
				this.dispatcher.removeReceiver(Character
						.valueOf((char) cmd_handle));
				return -3;
			} catch (InterruptedException exp) {
				logException(exp);
			}
		}

		return recv.getFlag();
	}

	public short sendAsyncMessage(MSGPacketExt packetExt, MSGListener listener)
			throws IOException {
		return sendAsyncMessage(packetExt, listener, this.timeout);
	}

	public synchronized short sendAsyncMessage(MSGPacketExt packetExt,
			MSGListener listener, int times) throws IOException {
		if (this.state != 1) {
			logger.error("CommState is abnormal, state=" + this.state);
			throw new IOException();
		}

		if (packetExt == null) {
			throw new IllegalArgumentException("MSGPacketExt is null.");
		}

		if (packetExt.length() > getMsgMaxLength()) {
			logger.error("Send failed: message too big! len="
					+ packetExt.length());
			return MSG_SIZE_OVERFLOW;
		}

		CmdHandleGenerator.generateForMSGHead(packetExt.mheader);

		char cmdHandle = packetExt.mheader.senderCmdHandle;

		if (listener != null) {
			this.dispatcher.addMessageReceiver(cmdHandle, listener,
					packetExt.mheader.cmdCode, times);

			if (listener instanceof AppAidedMsgListener) {
				((AppAidedMsgListener) listener).setCmdHandle(cmdHandle);
				((AppAidedMsgListener) listener).setCommHandle(this);
			}
		}

		packetExt.mheader.senderDeskID = this.desktopID;
		packetExt.mheader.senderProcID = this.procID;
		packetExt.mheader.senderProcHandle = this.procHandle;
		logTrace("To socket;", packetExt.mheader);

		out.write(packetExt.toByte());
		out.flush();
		return (short) cmdHandle;
	}

	public synchronized short sendAsyncMessage(MSGPacketExt[] packetExts,
			AppAidedMsgListener listener, int times) throws IOException {
		if (this.state != 1) {
			logger.error("CommState is abnormal, state=" + this.state);
			throw new IOException();
		}

		if (packetExts == null) {
			throw new IllegalArgumentException("MSGPacketExt is null.");
		}

		for (int i = 0; i < packetExts.length; i++) {
			if (packetExts[i].length() > getMsgMaxLength()) {
				logger.error("Send failed: message too big! len="
						+ packetExts[i].length());
				return MSG_SIZE_OVERFLOW;
			}
		}

		char cmdHandle = CmdHandleGenerator.generate();

		if (listener != null) {
			this.dispatcher.addMessageReceiver(cmdHandle, listener, 0, times);

			listener.setCmdHandle(cmdHandle);
			listener.setCommHandle(this);
		}

		for (int i = 0; i < packetExts.length; i++) {
			packetExts[i].mheader.senderCmdHandle = cmdHandle;
			packetExts[i].mheader.senderDeskID = this.desktopID;
			packetExts[i].mheader.senderProcID = this.procID;
			packetExts[i].mheader.senderProcHandle = this.procHandle;

			StringBuilder logMsg = new StringBuilder(
					"Write multi messages to socket; the number is: ");
			logMsg.append(i).append(" of ").append(packetExts.length);
			logTrace(logMsg.toString(), packetExts[i].mheader.cmdCode, (short) cmdHandle);

			out.write(packetExts[i].toByte());
			out.flush();
		}
		return (short) cmdHandle;
	}

	public short sendAsyncMessage(MSGHead head, FStruct data,
			MSGListener listener) throws FStruException, IOException {
		return sendAsyncMessage(head, data, listener, this.timeout);
	}

	public short sendAsyncMessage(MSGHead head, FStruct data,
			MSGListener listener, int times) throws FStruException, IOException {
		if (this.state != 1) {
			logger.error("CommState is abnormal, state=" + this.state);
			throw new IOException();
		}

		MSGPacketExt packet = null;
		try {
			if (data != null) {
				FStruEncoder enc = new FStruEncoder();
				data.serialize(enc);
				// 序列化结束，获得序列化结果
				enc.finish();
				byte[] dataBytes = enc.toByteArray();
				packet = new MSGPacketExt(head, dataBytes);
			} else {
				packet = new MSGPacketExt(head, null);
			}
		} catch (FStruException e) {
			logException(e);
			throw e;
		}

		short shortCmdHandle = sendAsyncMessage(packet, listener, times);

		return shortCmdHandle;
	}

	final void handshake() {
		if (this.handShakeMsg == null) {
			this.handShakeMsg = new MSGPacketExt();
			this.handShakeMsg.mheader.senderDeskID = this.desktopID;
			this.handShakeMsg.mheader.receiverDeskID = 0;
			this.handShakeMsg.mheader.senderProcHandle = this.procHandle;
			this.handShakeMsg.mheader.receiverProcHandle = 0;
			this.handShakeMsg.mheader.senderProcID = this.procID;
			this.handShakeMsg.mheader.receiverProcID = '\u0002';
			this.handShakeMsg.mheader.msgType = 16;
			this.handShakeMsg.mheader.cmdCode = 0;
			this.handShakeMsg.mheader.senderModule = 0;
			this.handShakeMsg.mheader.receiverModule = 0;
			this.handShakeMsg.mheader.contentLength = 0;
		}

		long curTime = System.currentTimeMillis();
		long lastTime = this.lastEchoTime;
		long subTime = curTime - lastTime;

		if (subTime > MIN_HANDSHAKE_INTERVAL && subTime <= shakeHandTimeOut) {
			try {
				sendAsyncMessage(this.handShakeMsg, null);
			} catch (IOException e) {
				logException(e);
				logger.error("Failed to send shakehand command to server!");

				ThreadPool.getInstance().execute(new Runnable() {
					public void run() {
						if (!handleErrorStarted) {
							handleError();
						}
					}
				});
			}

		} else {
			if (subTime > shakeHandTimeOut) {
				logger.error("send shakehand command to server timeout! subTime ="
						+ subTime);
				if (handleErrorStarted) {
					return;
				}
				ThreadPool.getInstance().execute(new Runnable() {
					public void run() {
						handleError();
					}
				});
			}
		}
	}

	final void refresh() {
		this.lastEchoTime = System.currentTimeMillis();
	}

	private volatile boolean handleErrorStarted = false;

	public void handleError() {
		if (handleErrorStarted) {
			logger.info("come in handleError, but another thread already start a handleError, here just return.");
			return;
		}

		handleErrorStarted = true;

		logger.info("come in handleError, procID = " + (int) this.procID);

		this.state = -3;

		if (this.dispatcher != null) {
			try {
				this.dispatcher.cancelReceivers();
			} catch (Exception e) {
				logger.error("cancelReceivers handleError,.", e);
			} catch (Error e) {
				logger.error("cancelReceivers handleError,.", e);
			}
		}

		if (!isRegistered) {
			logger.info("The CommHandle isn't registered to mdp yet: " + this);
			handleErrorStarted = false;
			return;
		}

		if (!reconnetor.reconnect(this)) {
			logger.error("Recconnect failed in handleError.");
			close();
		} else {
			logger.info("Reconnect success!");
		}

		handleErrorStarted = false;
	}

	private class ReconnectCloseLock {
	};

	private ReconnectCloseLock closeReconnectLock = new ReconnectCloseLock();

	public boolean reconnect() {

		synchronized (closeReconnectLock) {
			if (closed) {
				return false;
			}
		}

		this.stopHandShake();
		this.closeSocket();

		this.isRegistered = false;
		synchronized (closeReconnectLock) {

			if (isClosed()) {
				return false;
			}

			if (!openSocket(this.hostName, this.hostPort)) {
				return false;
			}

			this.state = 1;
			int ret = registProcess();
			if (ret != 0) {
				this.state = -3;
				closeSocket();
				return false;
			}
		}

		this.isRegistered = true;
		this.startHandShake();

		return true;
	}

	public void close() {

		synchronized (closeReconnectLock) {
			closed = true;
			if (this.state == 2) {
				logger.info("CommHandle had been closed");
				return;
			}

			this.state = 2;

			this.stopHandShake();
			this.closeSocket();
			if (this.dispatcher != null) {
				this.dispatcher.close();
			}
			if (this.dataAccepter != null) {
				this.dataAccepter.close();
			}

			if (this.commListener != null) {
				MSGPacketExt packet = new MSGPacketExt();
				packet.mheader.msgType = 6;
				packet.mheader.cmdCode = 1;
				this.commListener.receiveMessage(packet);
				this.commListener = null;
			}
			CmdHandleGenerator.reset();

			if (regCount == 0) {
				sslConnector = null;
			}
		}
	}

	public boolean isClosed() {
		return this.state == 2;
	}

	private void stopHandShake() {
		if (this.shakeTask != null && this.shakeTimer != null) {
			this.shakeTask.cancel();
			this.shakeTimer.cancel();
			this.shakeTask.comm = null;
			this.shakeTask = null;
			this.shakeTimer = null;
		}
	}

	private void closeSocket() {
		if (this.reader != null) {
			try {
				this.reader.close();
				this.reader = null;
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}

		if (this.sslConnector == null) {
			if (this.socket != null) {
				try {
					this.socket.shutdownInput();
				} catch (IOException ex) {
					logger.error("shutdownInput error.", ex);
				}  catch (UnsupportedOperationException e) {
					logger.error("shutdownInput error.", e);
				}

				try {
					this.socket.shutdownOutput();
				} catch (IOException ex) {
					logger.error("shutdownOutput error.", ex);
				} catch (UnsupportedOperationException e) {
					logger.error("shutdownOutput error.", e);
				}
			}
		}

		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (IOException ex) {
				logger.error(ex.getMessage());
			}
			this.socket = null;
		}
	}

	public void cancelMessage(MSGSyncReceiver recv) {
		if (recv == null) {
			throw new IllegalArgumentException("recv is null.");
		}
		recv.cancel();
	}

	public void cancelMessage(AppAidedMsgSyncReceiver recv) {
		if (recv == null) {
			throw new IllegalArgumentException("recv is null.");
		}
		recv.cancel();
	}

	public void cancelAsyncMessage(char cmdHandle) {
		this.dispatcher.removeReceiver(Character.valueOf(cmdHandle));
		this.dispatcher.removeTimeoutItem(cmdHandle);
	}

	public void cancelAsyncMessage(MSGListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null.");
		}

		this.dispatcher.removeReceiver(listener);
		logger.info("CommHandle cancelAsyncMessage, listener:" + listener);
	}

	/**
	 * 删除来自服务侧，特定命令字消息监听器.
	 * 
	 * @param cmdCode
	 *            命令字
	 */
	public void removeMessageListener(int cmdCode) {
		this.dispatcher.removeMessageListener(cmdCode);
	}

	/**
	 * 移除来自服务侧，特定命令字消息监听器.
	 * 
	 * @param cmdCode
	 *            命令字
	 * @param listener
	 *            监听器
	 */
	public void removeMessageListener(int cmdCode, MSGListener listener) {
		this.dispatcher.removeMessageListener(cmdCode, listener);
	}

	/**
	 * 添加来自服务侧，特定命令字消息监听器.
	 * 
	 * @param cmdCode
	 *            命令字
	 * @param listener
	 *            监听器
	 */
	public void addMessageListener(int cmdCode, MSGListener listener) {
		this.dispatcher.addMessageListener(cmdCode, listener);
	}

	/**
	 * 设置超时时间，同步消息发送接口，没有此参数的接口使用。
	 * 
	 * 只要即时设置即时生效
	 * 
	 * @param time
	 *            超时时间
	 * @return 设置超时时间是否成功
	 */
	public boolean setTimeout(int time) {
		if (time >= MIN_TIMEOUT) {
			this.timeout = time;
			return true;
		}
		logger.info("Set timeout failed(time<1000): time=" + time);
		return false;
	}

	/**
	 * 取得默认超时时间.
	 * 
	 * @return 默认超时时间
	 */
	public int getTimeout() {
		return this.timeout;
	}

	/**
	 * <p>
	 * 设置结点故障检测时间
	 * </p>
	 * 
	 * @param timeout
	 *            故障检测时间，单位秒
	 */
	public static void setShakeHandTimeout(int timeout) {
		shakeHandTimeOut = timeout * ONE_SECOND;
	}

	/**
	 * 设置SSL相关配置.
	 * 
	 * @param sslConnector
	 *            ssl配置对象
	 */
	public void setSSLConnector(SSLConnector sslConnector) {
		if (sslConnector == null) {
			logger.info("SSLConnector is null.");
			return;
		}
		this.sslConnector = sslConnector;
		logger.info("SSLConnector is " + sslConnector.toString());
	}

	/**
	 * 设置通信状态监听器.
	 * 
	 * @param stateListener
	 *            状态监听器
	 */
	public void setStateListener(CommStateListener stateListener) {
		this.stateListener = stateListener;
	}

	/**
	 * 状态变化事件.
	 * 
	 * @param event
	 *            事件实例
	 */
	public void stateChanged(CommStateEvent event) {
		if (stateListener != null) {
			stateListener.stateChanged(event);
		}
	}

	/**
	 * 设置重连器.
	 * 
	 * @param reconnector
	 *            重连器
	 */
	public void setReconnector(Reconnector reconnector) {
		reconnetor = reconnector;
	}

	public char getDesktopID() {
		return this.desktopID;
	}

	public char getProcID() {
		return this.procID;
	}

	public char getProcHandle() {
		return this.procHandle;
	}

	/**
	 * 当前操作上一条命令的命令句柄.
	 * 
	 * @return 上一条命令的命令句柄
	 */
	public int getLastCmdHandle() {
		return CmdHandleGenerator.getCurrent();
	}

	/**
	 * 取得下一条命令的命令句柄.
	 * 
	 * @return 下一条命令的命令句柄
	 */
	public char getNextCommandHandle() {
		return (char) (CmdHandleGenerator.getCurrent() + 1);
	}

	/**
	 * 取得当前通信链接支持的最大消息长度.
	 * 
	 * @return 最大消息长度
	 */
	public int getMsgMaxLength() {
		return msgMaxLength;
	}

	final MsgDispatcher getMsgDispatcher() {
		return this.dispatcher;
	}

	final static void logTrace(String msg, MSGHead mHead) {
		StringBuilder buf = new StringBuilder();
		buf.append(msg);
		buf.append(mHead.toString());
		logger.info(buf.toString());
	}

	private static void logException(Exception ex) {
		logger.warn("exception", ex);
	}

	final static void logTrace(String msg, MSGPacketExt packetExt) {
		StringBuilder buf = new StringBuilder();
		buf.append(msg);
		buf.append(" cmdCode=");
		buf.append(packetExt.mheader.cmdCode);
		buf.append("; cmdHandle=");
		buf.append((int) packetExt.mheader.cmdHandle);
		buf.append("; msgType=");
		buf.append(packetExt.mheader.msgType);
		buf.append("; contentLength=");
		buf.append(packetExt.dataLength);
		logger.info(buf.toString());
	}

	final static void logTrace(String msg, int cmdCode, int cmdHandle) {
		StringBuilder buf = new StringBuilder();
		buf.append(msg);
		buf.append(" cmdCode=");
		buf.append(cmdCode);
		buf.append(", cmdHandle=");
		buf.append(cmdHandle);
		logger.info(buf.toString());
	}

	final static void logErrCode(String msg, MSGPacketExt packet) {
		StringBuilder buf = new StringBuilder();
		buf.append(msg);
		buf.append(" errCode=");
		buf.append((int) packet.mheader.errCode);
		buf.append(", cmdHandle=");
		buf.append((int) packet.mheader.cmdHandle);
		logger.info(buf.toString());

	}
}
