package com.huawei.communicate.core;

import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.core.monitor.RegReqFrame;
import com.huawei.communicate.core.monitor.RespToRegFrame;
import com.huawei.communicate.impl.core.CommReader;
import com.huawei.communicate.impl.core.CommRegisterException;
import com.huawei.communicate.impl.core.CommStateEvent;
import com.huawei.communicate.impl.core.DataAccepter;
import com.huawei.communicate.impl.core.MSGAdapter;
import com.huawei.communicate.impl.core.MsgDispatcher;
import com.huawei.communicate.impl.core.Reconnector;
import com.huawei.communicate.impl.core.SSLConnector;
import com.huawei.communicate.impl.core.Sock5MethodRequest;
import com.huawei.communicate.util.CommonUtil;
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

public class CommHandle implements CommService {

    /**
     * Log Object.
     */
    private static Logger logger = LoggerFactory.getLogger(CommHandle.class);

    /**
     * Socket Hand-shake interval (ms).
     */
    private static final int HAND_INTERVAL = 10 * 1000;

    /**
     * The min time for Socket Hand-shake interval.
     */
    private static final int MIN_HANDSHAKE_INTERVAL = 20 * 1000;

    /**
     * The length of the data field of the register message.
     */
    private static final int REGISTER_DATA_LEN = 15;

    /**
     * The length of the message length field in the register response.
     */
    private static final int MDP_DATA_LEN = 4;

    /**
     * The offset of the Message length in the returned message.
     */
    private static final int MDP_MSGLEN_OFFSET = 5;

    /**
     * Registration message timeout (ms).
     */
    private static final int REGISTER_TIMEOUT = 40 * 1000;

    /**
     * The min time of timeout control(ms).
     */
    public static final int MIN_TIMEOUT = 1000;

    /**
     * Default time of timeout control(ms).
     */
    private static final int DEFAULT_TIMEOUT = 30 * 1000;

    /**
     * Wait timeout(ms).
     */
    private static final int WAIT_TIMEOUT = 1000 * 2;

    /**
     * Default heartbeat timeout (ms).
     */
    private static final int DEFAULT_HANDSHAKE_TIMEOUT = 60 * 1000;

    /**
     * 1s = 1000ms.
     */
    private static final int ONE_SECOND = 1000;

    /**
     * Message size overflow.
     */
    private static final int MSG_SIZE_OVERFLOW = -1;

    /**
     * Socket Hand-shake timeout (ms).
     */
    private static volatile int shakeHandTimeOut = DEFAULT_HANDSHAKE_TIMEOUT;

    /**
     * Reconnector Object.
     */
    private static volatile Reconnector reconnetor = new Reconnector(new Properties());

    /**
     * Retry count.
     */
    private static final int RETRY_COUNT = 300;

    /**
     * MDP host name.
     */
    private String hostName = null;

    /**
     * MDP host port.
     */
    private int hostPort = -1;

    /**
     * MDP IP when connect Proxy.
     */
    private String remoteIP = null;

    /**
     * MDP port when connecting Proxy.
     */
    private int remotePort = -1;

    /**
     * Flag whether connect to Proxy.
     */
    private boolean isProxy = false;

    /**
     * Socket object.
     */
    private volatile Socket socket = null;

    /**
     * Socket input stream.
     */
    protected volatile BufferedInputStream in = null;

    /**
     * Socket output stream.
     */
    protected volatile BufferedOutputStream out = null;

    /**
     * Message receiver.
     */
    protected volatile DataAccepter dataAccepter = null;

    /**
     * Read message thread.
     */
    protected volatile CommReader reader = null;

    /**
     * Dispatch message thread.
     */
    protected volatile MsgDispatcher dispatcher = null;

    /**
     * Timeout control.
     */
    public int timeout = DEFAULT_TIMEOUT;

    /**
     * HandShakeTask timer.
     */
    private volatile Timer shakeTimer = null;

    /**
     * HandShakeTask task.
     */
    private volatile HandShakeTask shakeTask = null;

    /**
     * DesktopID.
     */
    protected volatile char desktopID = 0;

    /**
     * Process ID.
     */
    protected volatile char procID = 0;

    /**
     * ProcHandle.
     */
    protected volatile char procHandle = 0;

    /**
     * Communication State.
     */
    protected volatile byte state = -4;

    /**
     * Message listener.
     */
    protected volatile MSGListener commListener = null;

    /**
     * SSLConnector object.
     */
    private volatile SSLConnector sslConnector = null;

    /**
     * Whether register to MDP.
     */
    private volatile boolean isRegistered = false;

    /**
     * The HandShakeMessage.
     */
    private volatile MSGPacketExt handShakeMsg = null;

    /**
     * Time of the last reply message received.
     */
    private volatile long lastEchoTime = 0;

    /**
     * CommService StateListener.
     */
    private volatile CommStateListener stateListener = null;

    /**
     * The max length of message.
     */
    protected volatile int msgMaxLength = 4194304;

    /**
     * Is closed.
     */
    private volatile boolean closed = false;

    /**
     * The count of register.
     */
    private volatile int regCount = 0;

    /**
     * Whether the error processing operation is in progress, prevents concurrency.
     */
    protected volatile boolean handleErrorStarted = false;

    private ReconnectCloseLock closeReconnectLock = new ReconnectCloseLock();

    private static class ReconnectCloseLock {}

    /**
     * Connection.
     * 
     * @param proxyHost Proxy Host Name
     * @param proxyPort Proxy Host port
     * @param mdpHost MDP Host Name
     * @param mdpPort MDP Host port
     * @param deskID Desktop ID
     * @param procInfo ProcessInfo Object
     * @param listener Message listener
     * @throws IOException Network exception
     * @throws CommRegisterException Register exception
     */
    public void connect(String proxyHost, int proxyPort, String mdpHost,
                        int mdpPort, char deskID, ProcessInfo procInfo, MSGListener listener) throws IOException, CommRegisterException {
        commListener = listener;
        isProxy = true;
        remoteIP = mdpHost;
        remotePort = mdpPort;
        connect(proxyHost, proxyPort, deskID, procInfo);
    }

    /**
     * Connection.
     * 
     * @param host MDP Host Name
     * @param port MDP Host port
     * @param deviceID Desktop ID
     * @param procInfo ProcessInfo
     * @param listener Message listener
     * @throws IOException Network exception
     * @throws CommRegisterException Register exception
     */
    public void connect(String host, int port, char deviceID, ProcessInfo procInfo, MSGListener listener)
        throws IOException, CommRegisterException {
        commListener = listener;
        isProxy = false;
        connect(host, port, deviceID, procInfo);
    }

    /**
     * Connection, start read thread, and register.
     * 
     * @param hostName MDP Host Name
     * @param hostPort MDP Host port
     * @param deskID Desktop ID
     * @param procInfo ProcessInfo Object
     * @throws IOException Network exception
     * @throws CommRegisterException Register Exception
     */
    public void connect(String hostName, int hostPort, char deskID, ProcessInfo procInfo)
        throws IOException, CommRegisterException {
        isRegistered = false;

        int retry = 0;

        // Create socket.
        while (!openSocket(hostName, hostPort)) {
            if (RETRY_COUNT <= retry++) {
                break;
            }

            try {
                Thread.sleep(ONE_SECOND);
            } catch (InterruptedException e) {
                logger.error("openSocket()", e);
            }

            if (RETRY_COUNT == retry) {
                throw new IOException("Can't open socket or I/O stream");
            }

            logger.error("Failed to connect to MDP, remaining retry count: " + (RETRY_COUNT - retry));
        }

        // Assign value to desktopID/procID/procHandle.
        desktopID = deskID;
        procID = procInfo.getProcID();
        procHandle = procInfo.getProcHandle();

        // Reader.
        dataAccepter = new DataAccepter();
        reader.setAccepter(dataAccepter);

        // Dispatcher.
        dispatcher = new MsgDispatcher(this, dataAccepter);
        dispatcher.start();

        // Update state.
        state = 1;

        synchronized (closeReconnectLock) {
            closed = false;
        }

        // Register to MDP.
        int ret = registProcess();

        if ((ret != 0) && (RETRY_COUNT > regCount++)) {
            // Release resource, keeping the listener for the next attempt.
            MSGListener listener = commListener;
            close();
            commListener = listener;

            logger.error("Failed to register to MDP, remaining retry count: " + (RETRY_COUNT - regCount));

            if (RETRY_COUNT == regCount) {
                regCount = 0;
                throw new CommRegisterException();
            }

            connect(hostName, hostPort, deskID, procInfo);
            return;
        } else {
            regCount = 0;
            isRegistered = true;
        }

        // Start to Handshake.
        startHandShake();

        this.hostName = hostName;
        this.hostPort = hostPort;
    }

    /**
     * Open socket.
     * 
     * @return boolean success
     */
    private boolean openSocket(String hostName, int hostPort) {
        try {
            StringBuilder buf = new StringBuilder();
            buf.append("Open socket with ");
            buf.append(hostName);
            buf.append(':');
            buf.append(hostPort);

            logger.info(buf.toString());

            if (sslConnector == null && CommonUtil.isMDPUseSSL()) {
                logger.error("with SSL Mode, but sslConnector is null! ");

                socket = null;
            } else if (sslConnector != null && CommonUtil.isMDPUseSSL()) {
                logger.info("Open socket success. with SSL Mode.");

                socket = sslConnector.createSSLSocket(hostName, hostPort);
            } else {
                logger.info("Open socket success. with Common Mode.");

                socket = new Socket(hostName, hostPort);
            }

            if (socket == null) {
                logger.error("Open socket failed! ");
                return false;
            }

            socket.setTcpNoDelay(true);
        } catch (IOException ioe) {
            logException(ioe);
            return false;
        } catch (Exception e) {
            logException(e);
            return false;
        }

        // Create I/O stream.
        try {
            out = new BufferedOutputStream(socket.getOutputStream());
            in = new BufferedInputStream(socket.getInputStream());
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

        if (isProxy) {
            if (!handShakeWithProxy()) {
                closeSocket();

                return false;
            }
        }

        reader = new CommReader(this, in, dataAccepter);
        reader.start();

        return true;
    }

    /**
     * Sock5协议，连接前，握手
     * 
     * @return boolean
     */
    private boolean handShakeWithProxy() {
        Sock5MethodRequest mRequest = null;
        Sock5MethodResponse mResponse = null;
        Sock5Request request = null;
        Sock5Request response = null;
        int maxLen = 10;
        byte[] byteBuffer = new byte[maxLen];

        try {
            mRequest = new Sock5MethodRequest();
            sendOutData(mRequest.toByte());

            int len = in.read(byteBuffer, 0, 2);
            mResponse = new Sock5MethodResponse();

            if (len < 2) {
                logger.error("request authentic method error!");
                return false;
            }

            mResponse.fromByte(byteBuffer);

            if (mResponse.method == 0xFF) {
                logger.error("request authentic method error!");
                return false;
            }

            request = new Sock5Request();
            request.remoteIp = remoteIP;
            request.port = (short) remotePort;
            sendOutData(request.toByte());

            len = in.read(byteBuffer, 0, 10);
            response = new Sock5Request();

            if (len < 10) {
                logger.error("request authentic method error!");
                return false;
            }

            response.fromByte(byteBuffer);

            if (response.command == 0) {
                return true;
            } else {
                logger.error("request authentic method error!");

                return false;
            }
        } catch (Exception ex) {
            logException(ex);

            return false;
        }
    }

    /**
     * Register process.
     * 
     * @return int, result.
     */
    private int registProcess() {
        MSGHead head = new MSGHead();
        head.senderDeskID = desktopID;
        head.receiverDeskID = '\0';
        head.senderProcHandle = procHandle;
        head.receiverProcHandle = '\0';
        head.senderProcID = procID;
        head.receiverProcID = '\u0002';

        if (procHandle == 0) {
            head.msgType = 3;
        } else {
            head.msgType = 17;
        }

        head.cmdCode = 0;
        head.contentLength = REGISTER_DATA_LEN;

        byte[] data = new byte[head.contentLength];
        MSGPacketExt msg = new MSGPacketExt(head, data);

        MSGSyncReceiver recr = new MSGSyncReceiver();

        sendRegisterMessage(msg, recr);

        synchronized (recr) {
            while (recr.getFlag() == 1) {
                recr.setFlag(2);

                try {
                    recr.wait(60 * 1000);
                } catch (InterruptedException e) {
                    logException(e);
                    recr.setFlag(3);
                }
            }
        }

        int result = recr.getFlag();

        // When register succeed, resolve the procHandle and DesktopID.
        if (result == 0) {
            // Resolve the msgBody.
            MSGPacketExt packet = recr.getResult();
            procHandle = packet.mheader.receiverProcHandle;
            desktopID = packet.mheader.receiverDeskID;

            // Max length of message.
            byte[] lengthBytes = new byte[4];
            System.arraycopy(packet.getData(), MDP_MSGLEN_OFFSET, lengthBytes, 0, 4);

            msgMaxLength = CommUtil.bytesToInt(lengthBytes);
            logger.info("Max length of message:" + msgMaxLength);

            StringBuilder buf = new StringBuilder();
            buf.append("Register to MDP success: procID = " + (int) procID);
            buf.append(", procHandle = " + (int) procHandle);

            logger.info(buf.toString());
            return 0;
        } else {
            logger.error("Register to MDP failed:" + result);

            return result;
        }
    }

    /**
     * Send the register request to MDP and wait for the response.
     * 
     * @param msgType msgType
     * @param sendFrame RegReqFrame
     * @param respFrame RespToRegFrame
     * @return int, result.
     */
    public int sendRegReqMsgToMDP(byte msgType, RegReqFrame sendFrame, RespToRegFrame respFrame) {
        MSGHead head = new MSGHead();
        head.senderDeskID = 0;
        head.receiverDeskID = 0;
        head.senderProcHandle = procHandle;
        head.receiverProcHandle = 0;
        head.senderProcID = procID;
        head.receiverProcID = 0;

        head.msgType = msgType;

        head.cmdCode = 0;
        head.contentLength = 22;

        byte[] data = sendFrame.toByte();
        MSGPacketExt msg = new MSGPacketExt(head, data);

        MSGSyncReceiver recr = new MSGSyncReceiver();

        sendRegisterMessage(msg, recr);

        synchronized (recr) {
            while (recr.getFlag() == 1) {
                recr.setFlag(2);

                try {
                    recr.wait();
                } catch (InterruptedException e) {
                    logException(e);
                    recr.setFlag(3);
                }
            }
        }

        int result = recr.getFlag();

        // When the request succeeds, resolve the response frame.
        if (result == 0) {
            // Resolve the msgBody.
            MSGPacketExt packet = recr.getResult();

            respFrame.fromByte(packet.getData());

            StringBuilder buf = new StringBuilder();
            buf.append("Send register request to MDP success: procID = " + (int) procID);
            buf.append(", procHandle = " + (int) procHandle);
            buf.append(", result = " + respFrame.result);

            logger.info(buf.toString());

            return result;
        } else {
            logger.error("Send register request to MDP failed:" + result);

            return result;
        }
    }

    /**
     * Send the register message on a separate thread.
     * 
     * @param msg MSGPacketExt object
     * @param recr MSGSyncReceiver object
     */
    private void sendRegisterMessage(final MSGPacketExt msg, final MSGSyncReceiver recr) {
        Thread t = new Thread("RegisterMessage Thread") {
            @Override
            public void run() {
                try {
                    CommHandle.this.sendAsyncMessage(msg, recr, REGISTER_TIMEOUT);
                } catch (IOException e) {
                    logger.info("exception", e);

                    synchronized (recr) {
                        recr.setFlag(-3);
                        recr.notifyAll();
                    }
                } catch (Exception e) {
                    // For unpredictable exceptions
                    logger.info("exception", e);

                    synchronized (recr) {
                        recr.setFlag(-2);
                        recr.notifyAll();
                    }
                }
            }
        };

        logger.info("begin to start RegisterMessage Thread");

        t.start();

        logger.info("finish to start RegisterMessage Thread, thread is alive = " + t.isAlive());
    }

    /**
     * Start Handshake.
     */
    private void startHandShake() {
        shakeTimer = new Timer();
        shakeTask = new HandShakeTask(this);

        shakeTimer.schedule(shakeTask, HAND_INTERVAL, HAND_INTERVAL);
    }

    /**
     * Send messages synchronously, use timeout in CommHandle.
     * 
     * @param msg MSGPacketExt object
     * @param recr MSGSyncReceiver object
     * @return int
     */
    public int sendMessage(MSGPacketExt msg, MSGSyncReceiver recr) {
        return sendMessage(msg, recr, timeout);
    }

    /**
     * Send messages synchronously, use specified timeout.
     * 
     * @param msg MSGPacketExt object
     * @param recr MSGSyncReceiver object
     * @param time timeout
     * @return int
     */
    public int sendMessage(MSGPacketExt msg, MSGSyncReceiver recr, int time) {
        if (recr == null) {
            throw new IllegalArgumentException("MSGSyncReceiver is null.");
        }

        synchronized (recr) {
            short cmd_handle = -1;

            try {
                cmd_handle = sendAsyncMessage(msg, recr, time);

                if (cmd_handle == -1) {
                    return -2;
                }

                recr.setFlag(2);

                while (true) {
                    recr.wait();
                    break;
                }
            } catch (IOException ioerr) {
                logException(ioerr);
                dispatcher.removeReceiver(Character.valueOf((char) cmd_handle));
                return -3;
            } catch (InterruptedException exp) {
                logException(exp);
            }

            dispatcher.removeReceiver(Character.valueOf((char) cmd_handle));
        }

        return recr.getFlag();
    }

    /**
     * Send messages synchronously, use timeout in CommHandle.
     * 
     * @param msg MSGPacketExt object
     * @param recr AppAidedMsgSyncReceiver object
     * @return int
     */
    public int sendMessage(MSGPacketExt msg, AppAidedMsgSyncReceiver recr) {
        return sendMessage(msg, recr, timeout);
    }

    /**
     * Send messages synchronously, use specified timeout.
     * 
     * @param msg MSGPacketExt object
     * @param recr AppAidedMsgSyncReceiver object
     * @param time timeout
     * @return int
     */
    public int sendMessage(MSGPacketExt msg, AppAidedMsgSyncReceiver recr, int time) {
        if (recr == null) {
            throw new IllegalArgumentException("AppAidedMsgSyncReceiver is null.");
        }

        synchronized (recr) {
            short cmd_handle = -1;

            try {
                cmd_handle = sendAsyncMessage(msg, recr, time);

                if (cmd_handle == -1) {
                    return -2;
                }

                recr.setFlag(2);

                while (true) {
                    recr.wait();
                    break;
                }
            } catch (IOException ioerr) {
                logException(ioerr);
                dispatcher.removeReceiver(Character.valueOf((char) cmd_handle));
                return -3;
            } catch (InterruptedException exp) {
                logException(exp);
            }

            dispatcher.removeReceiver(Character.valueOf((char) cmd_handle));
        }

        return recr.getFlag();
    }

    /**
     * Send multiple messages synchronously, use specified timeout.
     * 
     * @param msgs each message MSGPacketExt array
     * @param recr AppAidedMsgSyncReceiver object
     * @param time timeout
     * @return int
     */
    public int sendMessage(MSGPacketExt[] msgs, AppAidedMsgSyncReceiver recr, int time) {
        if (recr == null) {
            throw new IllegalArgumentException("AppAidedMsgSyncReceiver is null.");
        }

        synchronized (recr) {
            short cmd_handle = -1;

            try {
                cmd_handle = sendAsyncMessage(msgs, recr, time);

                if (cmd_handle == -1) {
                    return -2;
                }

                recr.setFlag(2);

                while (true) {
                    recr.wait();

                    break;
                }
            } catch (IOException ioerr) {
                logException(ioerr);
                dispatcher.removeReceiver(Character.valueOf((char) cmd_handle));
                return -3;
            } catch (InterruptedException exp) {
                logException(exp);
            }

            dispatcher.removeReceiver(Character.valueOf((char) cmd_handle));
        }

        return recr.getFlag();
    }

    /**
     * Send messages synchronously, use timeout in CommHandle.
     * 
     * @param head message head
     * @param data message data type that extends from FStruct
     * @param recr MSGSyncReceiver object
     * @return int
     */
    @Override
    public int sendMessage(MSGHead head, FStruct data, MSGSyncReceiver recr) {
        return sendMessage(head, data, recr, timeout);
    }

    /**
     * Send message synchronously, use specified timeout.
     * 
     * @param head message header
     * @param data message data type extends from FStruct
     * @param recr MSGSyncReceiver object
     * @param time timeout for specifying time
     * @return int
     */
    @Override
    public int sendMessage(MSGHead head, FStruct data, MSGSyncReceiver recr, int time) {
        if (recr == null) {
            throw new IllegalArgumentException("MSGSyncReceiver is null.");
        }

        synchronized (recr) {
            short cmdHandle = -1;

            try {
                cmdHandle = sendAsyncMessage(head, data, recr, time);

                if (cmdHandle == -1) {
                    return -2;
                }

                recr.setFlag(2);

                while (true) {
                    // To avoid the message results take some time and write the recv result 
                    recr.wait(time + WAIT_TIMEOUT);

                    break;
                }
            } catch (FStruException asnErr) {
                logException(asnErr);
                dispatcher.removeReceiver(Character.valueOf((char) cmdHandle));
                return -2;
            } catch (IOException ioerr) {
                logException(ioerr);
                dispatcher.removeReceiver(Character.valueOf((char) cmdHandle));
                return -3;
            } catch (InterruptedException exp) {
                logException(exp);
            }

            dispatcher.removeReceiver(Character.valueOf((char) cmdHandle));
        }

        return recr.getFlag();
    }

    /**
     * Send message synchronously, timeout in CommHandle.
     * 
     * @param head message header
     * @param data message data type extends from FStruct
     * @param recr AppAidedMsgSyncReceiver object
     * @return int
     */
    public int sendMessage(MSGHead head, FStruct data, AppAidedMsgSyncReceiver recr) {
        return sendMessage(head, data, recr, timeout);
    }

    /**
     * Send message synchronously, use specified timeout.
     * 
     * @param head message header
     * @param data message data type extends from FStruct
     * @param recr AppAidedMsgSyncReceiver object
     * @param time timeout
     * @return int
     */
    public int sendMessage(MSGHead head, FStruct data, AppAidedMsgSyncReceiver recr, int time) {
        if (recr == null) {
            throw new IllegalArgumentException("AppAidedMsgSyncReceiver is null.");
        }

        synchronized (recr) {
            short cmd_handle = -1;

            try {
                cmd_handle = sendAsyncMessage(head, data, recr, time);

                if (cmd_handle == -1) {
                    return -2;
                }

                recr.setFlag(2);

                while (true) {
                    recr.wait();

                    break;
                }
            } catch (FStruException asnErr) {
                logException(asnErr);
                return -2;
            } catch (IOException ioerr) {
                logException(ioerr);
                dispatcher.removeReceiver(Character.valueOf((char) cmd_handle));
                return -3;
            } catch (InterruptedException exp) {
                logException(exp);
            }

        }

        return recr.getFlag();
    }

    /**
     * Asynchronous message, timeout in CommHandle.
     * 
     * @param msg MSGPacketExt object
     * @param listener MSGListener object
     * @return short
     * @throws IOException
     */
    public short sendAsyncMessage(MSGPacketExt msg, MSGListener listener) throws IOException {
        return sendAsyncMessage(msg, listener, timeout);
    }

    /**
     * Send messages asynchronously, use specified timeout.
     * 
     * @param msg MSGPacketExt object
     * @param listener MSGListener object
     * @param time timeout
     * @return short
     * @throws IOException when I/O exception happens
     */
    public short sendAsyncMessage(MSGPacketExt msg, MSGListener listener, int time) throws IOException {
        if (state != 1) {
            logger.error("CommState is abnormal, state=" + state);
            throw new IOException();
        }

        if (msg == null) {
            throw new IllegalArgumentException("MSGPacketExt is null.");
        }

        // Too big, not sent.
        if (msg.length() > getMsgMaxLength()) {
            logger.error("Send failed: message too big! len=" + msg.length());
            return MSG_SIZE_OVERFLOW;
        }

        if (CommonUtil.isMRBTalcEnableTracker() && CommUtil.MessageType.isReqMsg(msg.mheader.msgType)) {
            if (listener == null) {
                msg.setIsTrackerAble(false);
            }

            msg.setTrackerContext(null);
        }

        // Set the cmdHandle.
        CmdHandleGenerator.generateForMSGHead(msg.mheader);

        char cmdHandle = msg.mheader.senderCmdHandle;

        if (listener != null) {
            logger.info("CommHandle sendAsyncMessage: cmdCode = " + msg.mheader.cmdCode + " cmdHandle = "
                        + (int) cmdHandle + " MSGListener = " + listener + ":" + listener.hashCode() + " timeout(ms) = "
                        + time);
            dispatcher.addMessageReceiver(cmdHandle, listener, msg.mheader.cmdCode, time);

            // Inject cmdHandle into the listener when using the appendant method.
            if (listener instanceof AppAidedMsgListener) {
                ((AppAidedMsgListener) listener).setCmdHandle(cmdHandle);
                ((AppAidedMsgListener) listener).setCommHandle(this);
            }

        }

        msg.mheader.senderDeskID = desktopID;
        msg.mheader.senderProcID = procID;
        msg.mheader.senderProcHandle = procHandle;

        logTrace("To socket;", msg.mheader);
        sendOutData(msg, time);

        return (short) cmdHandle;
    }

    /**
     * Send messages asynchronously, use specified timeout.
     * 
     * @param msgs multiple MSGPacketExt objects
     * @param listener AppAidedMsgListener object
     * @param time timeout
     * @return short
     * @throws IOException when I/O exception happens
     */
    public short sendAsyncMessage(MSGPacketExt[] msgs, AppAidedMsgListener listener, int time)
        throws IOException {
        if (state != 1) {
            logger.error("CommState is abnormal, state=" + state);
            throw new IOException();
        }

        if (msgs == null) {
            throw new IllegalArgumentException("MSGPacketExt is null.");
        }

        for (int i = 0; i < msgs.length; i++) {
            if (msgs[i].length() > getMsgMaxLength()) {
                logger.error("Send failed: message too big! len=" + msgs[i].length());
                return MSG_SIZE_OVERFLOW;
            }
        }

        // Generate one cmdHandle shared by all messages.
        char cmdHandle = CmdHandleGenerator.generate();

        if (listener != null) {
            logger.info("CommHandle sendAsyncMessage: cmdHandle = " + (int) cmdHandle + " MSGListener = "
                        + listener + ":" + listener.hashCode() + " timeout(ms) = " + time);
            dispatcher.addMessageReceiver(cmdHandle, listener, 0, time);

            // Inject cmdHandle into listener 
            listener.setCmdHandle(cmdHandle);
            listener.setCommHandle(this);
        }

        for (int i = 0; i < msgs.length; i++) {
            // Set cmdHandle, desktopID, senderProcID, senderProcHandle in each message header
            msgs[i].mheader.senderCmdHandle = cmdHandle;
            msgs[i].mheader.senderDeskID = desktopID;
            msgs[i].mheader.senderProcID = procID;
            msgs[i].mheader.senderProcHandle = procHandle;

            StringBuilder logMsg = new StringBuilder("Write multi messages to socket; the number is: ");
            logMsg.append(i).append(" of ").append(msgs.length);

            logTrace(logMsg.toString(), msgs[i].mheader.cmdCode, (short) cmdHandle);

            // Initialize tracker information.
            if (CommonUtil.isMRBTalcEnableTracker() && CommUtil.MessageType.isReqMsg(msgs[i].mheader.msgType)) {
                if (listener == null) {
                    msgs[i].setIsTrackerAble(false);
                }

                msgs[i].setTrackerContext(null);
            }

            sendOutData(msgs[i], time);
        }

        return (short) cmdHandle;
    }

    /**
     * Send message asynchronously, timeout is in CommHandle.
     * 
     * @param head MSGHead object
     * @param data FStruct object
     * @param listener MSGListener object
     * @return short
     * @throws IOException when I/O exception happens
     * @throws FStruException when Fstruct exception happens
     */
    @Override
    public short sendAsyncMessage(MSGHead head, FStruct data, MSGListener listener)
        throws FStruException, IOException {
        return sendAsyncMessage(head, data, listener, timeout);
    }

    /**
     * Send message asynchronously, use specified timeout.
     * 
     * @param head MSGHead object
     * @param data FStruct object
     * @param listener MSGListener object
     * @param time timeout
     * @return short
     * @throws IOException when I/O exception happens
     * @throws FStruException when Fstruct exception happens
     */
    @Override
    public short sendAsyncMessage(MSGHead head, FStruct data, MSGListener listener, int time)
        throws FStruException, IOException {
        if (state != 1) {
            logger.error("CommState is abnormal, state=" + state);
            throw new IOException();
        }

        MSGPacketExt msg = null;

        try {
            if (data != null) {
                FStruEncoder enc = new FStruEncoder();
                logger.debug("starting serialize data");
                data.serialize(enc);
                logger.debug("starting encoder data");
                enc.finish();
                logger.debug("starting getByteArray");
                byte[] msgData = enc.toByteArray();
                logger.debug("starting new packet");
                msg = new MSGPacketExt(head, msgData);
            } else {
                msg = new MSGPacketExt(head, null);
            }
        } catch (FStruException asnException) {
            logException(asnException);

            throw asnException;
        }

        logger.info("starting send message and return");

        return sendAsyncMessage(msg, listener, time);
    }

    /**
     * Write raw data to the socket.
     * 
     * @param data Data to send.
     * @throws IOException Network exception.
     */
    private void sendOutData(byte[] data) throws IOException {
        // Serialize writes from concurrent senders.
        synchronized (out) {
            out.write(data);
            out.flush();
        }
    }

    /**
     * Adapt the message and write it to the socket.
     * 
     * @param msg MSGPacketExt
     * @param time timeout
     * @throws IOException Network exception
     */
    public void sendOutData(MSGPacketExt msg, int time) throws IOException {
        MSGAdapter.adaptMSG(msg, time);

        sendOutData(msg.toByte());
    }

    /** Handshake implementation. */
    final void handshake() {
        if (handShakeMsg == null) {
            handShakeMsg = new MSGPacketExt();
            handShakeMsg.mheader.senderDeskID = desktopID;
            handShakeMsg.mheader.receiverDeskID = '\0';

            handShakeMsg.mheader.senderProcHandle = procHandle;
            handShakeMsg.mheader.receiverProcHandle = '\0';

            handShakeMsg.mheader.senderProcID = procID;
            handShakeMsg.mheader.receiverProcID = '\u0002';

            handShakeMsg.mheader.msgType = 16;
            handShakeMsg.mheader.cmdCode = 0;

            handShakeMsg.mheader.senderModule = 0;
            handShakeMsg.mheader.receiverModule = 0;
            handShakeMsg.mheader.contentLength = 0;
        }

        long curTime = System.currentTimeMillis();
        long lastTime = lastEchoTime;
        long subTime = curTime - lastTime;

        if ((subTime > MIN_HANDSHAKE_INTERVAL) && (subTime <= shakeHandTimeOut)) {
            try {
                sendAsyncMessage(handShakeMsg, null);
            } catch (IOException e) {
                logException(e);
                logger.error("Failed to send shakehand command to server!");

                ThreadPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!handleErrorStarted) {
                            handleError();
                        }
                    }
                });
            }
        } else if (subTime > shakeHandTimeOut) {
            // Send heartbeat timeout.
            logger.error("send shakehand command to server timeout! subTime =" + subTime);

            if (handleErrorStarted) {
                return;
            }

            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    handleError();
                }
            });
        }
    }

    /**
     * Update the last responding time.
     */
    public final void refresh() {
        lastEchoTime = System.currentTimeMillis();
    }

    /**
     * Error Handling,
     * 1,recreate the socket.
     * 2,recall register
     */
    public void handleError() {
        if (handleErrorStarted) {
            logger.info("come in handleError, but another thread already start a handleError, here just return.");
            return;
        }

        handleErrorStarted = true;

        logger.info("come in handleError, procID = " + ((int) procID));

        state = -3;

        if (dispatcher != null) {
            // Release all unanswered message receivers
            try {
                dispatcher.cancelReceivers();
            } catch (Exception e) {
                logger.error("cancelReceivers handleError,.", e);
            } catch (Error e) {
                logger.error("cancelReceivers handleError,.", e);
            }
        }

        if (!isRegistered) {
            // State: Not registered, no repeat of the Handle error logic 
            logger.info("The CommHandle isn't registered to mdp yet: " + this);
            handleErrorStarted = false;
            return;
        }

        // Wait one second before reconnecting.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            logger.error("handle error thread sleep exception");
        }

        if (!reconnetor.reconnect(this)) {
            logger.error("Recconnect failed in handleError.");

            close();
        } else {
            logger.info("Reconnect success!");
        }

        handleErrorStarted = false;
    }

    /**
     * Reconect implementation
     * 
     * @return boolean
     */
    public boolean reconnect() {
        // Close is not allowed to reconnect
        synchronized (closeReconnectLock) {
            if (closed) {
                logger.error("CommService is closed，reconect return false");
                return false;
            }
        }

        // Stop Handshake.
        stopHandShake();

        // Close the original socket.
        closeSocket();

        isRegistered = false;

        // Close is not allowed to reconnect
        synchronized (closeReconnectLock) {
            if (isClosed()) {
                logger.error("CommService is already closed，reconect return false");
                return false;
            }

            // Create the socket.
            if (!openSocket(hostName, hostPort)) {
                logger.error("Open new socket connection with MDP error，reconect return false");
                return false;
            }

            // Update the state for the communication.
            state = 1;

            // Register to MDP.
            int ret = registProcess();

            if (ret != 0) {
                state = -3;

                // The socket created can be closed!
                closeSocket();

                logger.error("regist process error，reconect return false");

                return false;
            }
        }

        // Mark the state of the register.
        isRegistered = true;

        // Start the handshake.
        startHandShake();

        return true;
    }

    /**
     * Close connection.
     */
    public void close() {
        synchronized (closeReconnectLock) {
            closed = true;

            if (state == 2) {
                logger.info("CommHandle had been closed");

                return;
            }

            state = 2;

            stopHandShake();

            closeSocket();

            if (dispatcher != null) {
                dispatcher.close();
            }

            if (dataAccepter != null) {
                dataAccepter.close();
            }

            if (commListener != null) {
                MSGPacketExt packet = new MSGPacketExt();
                packet.mheader.msgType = 6;
                packet.mheader.cmdCode = 1;

                commListener.receiveMessage(packet);
                commListener = null;
            }
        }
    }

    /**
     * Judge if communication is closed.
     * 
     * @return boolean
     */
    public boolean isClosed() {
        return (state == 2);
    }

    /**
     * Stop Handshake.
     */
    private void stopHandShake() {
        try {
            if (shakeTask != null) {
                shakeTask.cancel();

                if (shakeTask != null) {
                    shakeTask.comm = null;
                }

                shakeTask = null;
            }

            if (shakeTimer != null) {
                shakeTimer.cancel();
                shakeTimer = null;
            }
        } catch (Exception e) {
            logger.info("stop handShake exception ", e);
        }
    }

    /** Close Socket. */
    private void closeSocket() {
        // Terminate Reader.
        if (reader != null) {
            try {
                reader.close();
                reader = null;
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }

        if (sslConnector == null) {
            if (socket != null) {
                try {
                    socket.shutdownInput();
                } catch (IOException ex) {
                    logger.error("shutdownInput error.", ex);
                } catch (UnsupportedOperationException e) {
                    logger.error("shutdownInput error.", e);
                }

                try {
                    socket.shutdownOutput();
                } catch (IOException ex) {
                    logger.error("shutdownOutput error.", ex);
                } catch (UnsupportedOperationException e) {
                    logger.error("shutdownOutput error.", e);
                }
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                logger.error(ex.getMessage());
            }

            socket = null;
        }
    }

    // /////////////////////////////////////////////////////////
    // Interface methods.
    // /////////////////////////////////////////////////////////

    @Override
    public void cancelAsyncMessage(char cmdHandle) {
        dispatcher.removeReceiver(Character.valueOf(cmdHandle));
        dispatcher.removeTimeoutItem(cmdHandle);
    }

    /**
     * Cancel asynchronous message.
     * 
     * @param listener listener
     */
    public void cancelAsyncMessage(MSGListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null.");
        }

        dispatcher.removeReceiver(listener);
        logger.info("CommHandle cancelAsyncMessage, listener:" + listener);
    }

    /**
     * Remove the message listener of the specific CommandCode.
     */
    @Override
    public void removeMessageListener(int cmdCode) {
        dispatcher.removeMessageListener(cmdCode);
    }

    /**
     * Remove message listener.
     */
    @Override
    public void removeMessageListener(int cmdCode, MSGListener listener) {
        dispatcher.removeMessageListener(cmdCode, listener);
    }

    /**
     * Add message listener.
     */
    @Override
    public void addMessageListener(int cmdCode, MSGListener listener) {
        dispatcher.addMessageListener(cmdCode, listener);
    }

    /**
     * Register commonly used listeners for retention across multiple links
     * 
     * @param listener
     */
    public void addMessageListener(MSGListener listener) {
        dispatcher.addCommonMessageListener(listener);
    }

    /**
     * Set timeout.
     * 
     * @param time
     * @return boolean
     */
    @Override
    public boolean setTimeout(int time) {
        if (time >= MIN_TIMEOUT) {
            timeout = time;

            return true;
        } else {
            logger.info("Set timeout failed(time<" + MIN_TIMEOUT + "): time=" + time);

            return false;
        }
    }

    /**
     * Get timeout.
     * 
     * @return int
     */
    @Override
    public int getTimeout() {

        return timeout;
    }

    /**
     * Set the timeout time of heartbeat packets
     * 
     * @param timeout timeout in seconds
     */
    public static void setShakeHandTimeout(int timeout) {
        shakeHandTimeOut = timeout * ONE_SECOND;
    }

    public void setSSLConnector(SSLConnector sslConnector) {
        if (sslConnector == null) {
            logger.info("SSLConnector is null.");

            return;
        }

        this.sslConnector = sslConnector;

        logger.info("SSLConnector is " + sslConnector.toString());
    }

    @Override
    public void setStateListener(CommStateListener listener) {
        stateListener = listener;
    }

    /**
     * Notify the CommStateListener state changes.
     * 
     * @param e state event
     */
    public void stateChanged(CommStateEvent e) {
        if (stateListener != null) {
            stateListener.stateChanged(e);
        }
    }

    /**
     * Register the Reconnector, and use the custom Reconnector to reconnect logic.
     * 
     * @param r Reconnector
     */
    public void setReconnector(Reconnector r) {
        setReconnectorValue(r);
    }

    /**
     * Register Reconnector.
     * 
     * @param r Reconnector
     */
    private static void setReconnectorValue(Reconnector r) {
        reconnetor = r;
    }

    /**
     * Return the desktop number.
     * 
     * @return char
     */
    public char getDesktopID() {

        return desktopID;
    }

    /**
     * Return the process number.
     * 
     * @return char
     */
    public char getProcID() {

        return procID;
    }

    /**
     * Return the process handle of registration.
     * 
     * @return char
     */
    public char getProcHandle() {

        return procHandle;
    }

    /**
     * Returns the last command handle originated by the client
     * 
     * @return int
     */
    public int getLastCmdHandle() {

        return CmdHandleGenerator.getCurrent();
    }

    /**
     * Return to the next command handle, the minimum is 21.
     * 
     * @return char
     */
    @Override
    public char getNextCommandHandle() {
        if (0xFFFA == CmdHandleGenerator.getCurrent()) {
            return 21;
        }

        return (char) (CmdHandleGenerator.getCurrent() + 1);
    }

    /**
     * Return to the maximum length of MSG.
     * 
     * @return int
     */
    public int getMsgMaxLength() {

        return msgMaxLength;
    }

    /**
     * Return the MsgDispatcher in this CommHandle.
     */
    public MsgDispatcher getMsgDispatcher() {

        return dispatcher;
    }

    /**
     * Output the MSG header log, INFO grade.
     * 
     * @param msg the message to be output
     * @param mHead MSGHead object
     */
    public static final void logTrace(String msg, MSGHead mHead) {
        StringBuilder buf = new StringBuilder();
        buf.append(msg);
        buf.append(mHead.toString());

        logger.info(buf.toString());
    }

    /**
     * Logs recorded exceptions.
     * 
     * @param ex
     */
    public static void logException(Exception ex) {
        logger.warn("exception {}", ex.getMessage());
        logger.debug("stack", ex);
    }

    /**
     * Output the MSG header log, INFO grade.
     * 
     * @param msg the message to be output
     * @param packetExt MSGPacketExt object
     */
    public static final void logTrace(String msg, MSGPacketExt packetExt) {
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

    public static final void logTrace(String msg, int cmdCode, int cmdHandle) {
        StringBuilder buf = new StringBuilder();
        buf.append(msg);
        buf.append(" cmdCode=");
        buf.append(cmdCode);
        buf.append(", cmdHandle=");
        buf.append(cmdHandle);

        logger.info(buf.toString());
    }

    /**
     * Output the MSG error code log, INFO grade.
     * 
     * @param msg the message to be output
     * @param packet MSGPacketExt object
     */
    static final void logErrCode(String msg, MSGPacketExt packet) {
        StringBuilder buf = new StringBuilder();
        buf.append(msg);
        buf.append(" errCode=");
        buf.append((int) packet.mheader.errCode);
        buf.append(", cmdHandle=");
        buf.append((int) packet.mheader.cmdHandle);

        logger.info(buf.toString());
    }
}
