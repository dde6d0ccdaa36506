package com.huawei.communicate.impl.core;

import com.huawei.communicate.core.AppAidedMsgListener;
import com.huawei.communicate.core.AppAidedMsgSyncReceiver;
import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.MSGSyncReceiver;
import com.huawei.communicate.util.CommonUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息接收分发器
 */
public final class MsgDispatcher extends Thread {
    private static Logger logger = LoggerFactory.getLogger(MsgDispatcher.class);

    private volatile boolean m_bRun = true;

    private CommHandle m_Handle = null;

    private DataAccepter accepterGPC = null;

    private CommTimeoutChecker commTimeoutChecker = null;

    private Hashtable<Integer, Vector<?>> commandIListeners = new Hashtable<Integer, Vector<?>>();

    private ConcurrentHashMap<Character, MSGListener> replyMessageListeners = new ConcurrentHashMap<Character, MSGListener>();

    private UnknownCommandReceiver unknowCommReceiver;

    private static final AtomicInteger threadNum = new AtomicInteger(0);

    private boolean pauseReceive = false;
    
    private static final int HTTP_OK = 200;

    public MsgDispatcher(final CommHandle handle, final DataAccepter accepter) {
        logger.info("Init MsgDispatcher.");
        this.m_Handle = handle;
        this.accepterGPC = accepter;
        this.unknowCommReceiver = new UnknownCommandReceiver(m_Handle);
        this.setName(this.getClass().getName() + threadNum.getAndIncrement());

        commTimeoutChecker = new CommTimeoutChecker(this);
        commTimeoutChecker.start();
    }

    /**
     * 添加一个回复消息接收器
     * 
     * @param messageReceiver
     *            消息触发器
     * @param cmdCode
     *            命令字
     * @param timeValue
     *            超时时间，小于1000时使用默认超时时间
     */
    public void addMessageReceiver(final Character cmdHandle, final MSGListener messageReceiver,
                                   int cmdCode, int timeValue) {
        if (replyMessageListeners.containsKey(cmdHandle)) {
            logger.warn("The old receiver will be cover.it's cmdHandle is {}.",
                                        (int) cmdHandle.charValue());
        }

        replyMessageListeners.put(cmdHandle, messageReceiver);

        if (null == commTimeoutChecker) {
            logger.error("commTimeoutChecker is null.");
            return;
        }

        commTimeoutChecker.addItem(cmdHandle, cmdCode, timeValue >= 1000
                            ? timeValue : m_Handle.timeout);
    }

    /**
     * 添加消息监听接收器
     * 
     * @param cmdCode
     *            命令字
     * @param listener
     *            MessageListener
     */
    @SuppressWarnings({ "unchecked" })
    public void addMessageListener(final int cmdCode, final MSGListener listener) {
        Vector<MSGListener> v = null;

        Integer key = Integer.valueOf(cmdCode);

        v = (Vector<MSGListener>) commandIListeners.get(key);

        if (v == null) {
            v = new Vector<MSGListener>();

            v.addElement(listener);
            commandIListeners.put(key, v);

        } else {
            if (!v.contains(listener)) {
                v.addElement(listener);
            }
        }
    }

    // 添加消息接收器,用以接收无法和发送线程匹配的业务回类型消息
    public void addCommonMessageListener(MSGListener listener){
    	unknowCommReceiver.setCommonBroadcastMsgReceiver(listener);
    }
    
    /**
     * 移除指定的MSGListener
     * 
     * @param cmdCode
     *            命令字
     * @param listener
     *            MessageListener
     */
    @SuppressWarnings("unchecked")
    public void removeMessageListener(int cmdCode, MSGListener listener) {

        Integer ch = Integer.valueOf(cmdCode);

        Vector<MSGListener> v = (Vector<MSGListener>) commandIListeners.get(ch);

        if (v != null) {
            v.removeElement(listener);
            if (v.isEmpty()) {
                commandIListeners.remove(ch);
            }
        }
    }

    /**
     * 移除指定命令字的所有MessageListener
     * 
     * @param cmdCode
     *            命令字
     */
    @SuppressWarnings({ "unchecked" })
    public void removeMessageListener(int cmdCode) {

        Integer ch = Integer.valueOf(cmdCode);

        Vector<MSGListener> v = (Vector<MSGListener>) commandIListeners.get(ch);

        if (v != null) {
            v.removeAllElements();
            commandIListeners.remove(ch);
        }
    }

    /**
     * 移除指定命令字标识的MessageListener
     */
    public void removeReceiver(Character cmdHandle) {
        replyMessageListeners.remove(cmdHandle);
    }

    /**
     * 移除所有与指定MessageListener相同的接收器及其超时检查项
     */
    public void removeReceiver(MSGListener receiver) {
        if (receiver == null) {
            logger.info("MSGListener is null");
            return;
        }
        Enumeration<Character> keys = replyMessageListeners.keys();
        Character cmdHandle;
        while (keys.hasMoreElements()) {
            cmdHandle = keys.nextElement();
            if (receiver.equals(replyMessageListeners.get(cmdHandle))) {
                removeReceiver(cmdHandle);
                removeTimeoutItem(cmdHandle);
            }
        }
    }

    public void cancelReceivers() {
        logger.error("invoke cancel receivers!");

        Enumeration<Character> keys = replyMessageListeners.keys();
        while (keys.hasMoreElements()) {
            Object obj = keys.nextElement();
            MSGListener listener = replyMessageListeners.get(obj);
            if (listener instanceof MSGSyncReceiver) {
                MSGSyncReceiver syncReceiver = (MSGSyncReceiver) listener;
                syncReceiver.setFlag(-3);
                boolean synFlag = true;
                while (synFlag) {
                    synchronized (listener) {
                        listener.notifyAll();
                        synFlag = false;
                    }
                }
                replyMessageListeners.remove(obj);
            }
            else if (listener instanceof AppAidedMsgSyncReceiver) {
                AppAidedMsgSyncReceiver syncReceiver = (AppAidedMsgSyncReceiver) listener;
                syncReceiver.setFlag(-3);
                boolean synFlag = true;
                while (synFlag) {
                    synchronized (listener) {
                        listener.notifyAll();
                        synFlag = false;
                    }
                }
                replyMessageListeners.remove(obj);
            }
        }

        if (null != m_Handle && m_Handle.isClosed()) {
            replyMessageListeners.clear();
        }
    }

    /**
     * 根据指定的cmdHandle移除超时检查项
     */
    public void removeTimeoutItem(Character cmdHandle) {
        commTimeoutChecker.removeItem(cmdHandle);
    }

    /**
     * 重置指定cmdHandle的超时时间
     */
    public void refreshTimeoutValue(int newValue, Character cmdHandle) {
        commTimeoutChecker.refreshTimeoutValue(newValue, cmdHandle);
    }

    /**
     * 检查是否超时
     * 
     * @return 接收器为AppAidedMsgListener时加入超时包并返回false，否则true
     */
    boolean checkTimeout(Character cmdHandle) {
        MSGListener receiver = replyMessageListeners.get(cmdHandle);
        if (receiver instanceof AppAidedMsgListener) {
            ((AppAidedMsgListener) receiver).addTimeoutPacket();

            return false;
        }
        return true;
    }

    /**
     * 消息分发线程
     * 
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        MSGPacketExt msg;
        while (m_bRun) {
            try {
                msg = accepterGPC.getMessage();

                if (msg == null) {
                    logger.info("MsgDispatcher(): MSGPacketExt is NULL");
                    continue;
                }

                char TrackerFlag = '\u0000';            // 0: 无跟踪
                switch (msg.mheader.msgType) {
                case 1:
                case 6:
                case 34:
                    TrackerFlag = '\u0002';
                case 21:
                    if (pauseReceive) { //如果暂停消息接收，则丢弃该消息
                        logger.info(" pause receive message.");
                        continue;
                    }
                    break;
                case 2:
                case 7:
                    TrackerFlag = '\u0004';
                case 3:
                case 17:
                case 27:
                case 28:
                    m_Handle.refresh();

                    logger.info("invoke MsgDispatcher's dispatchReceiver() method begin.");
                    dispatchReceiver(msg);
                    logger.info("invoke MsgDispatcher's dispatchReceiver() method end.");

                    if (CommonUtil.isMRBTalcEnableTracker() && TrackerFlag == '\u0004') {
                        logger.info("end CR tracker");
                        msg.endTrackerContext(true, HTTP_OK);
                        MrbTrackerContext.removeTrackerHandle(msg.mheader.cmdHandle);
                    }
                    continue;

                case 5: // 心跳
                    if (msg.mheader.cmdCode == 0) {
                        m_Handle.refresh();
                    }
                    continue;

                case 9:
                    break;

                default:
                    continue;
                }

                // 请求类消息分发到按命令字注册的监听器
                m_Handle.refresh();
                if (CommonUtil.isMRBTalcEnableTracker() && TrackerFlag == '\u0002') {
                    MrbTrackerContext requestMrbTrackerContext = msg.getMrbTrackerContext();
                    if (requestMrbTrackerContext != null) {
                        logger.info("begin SR tracker");
                        msg.beginTrackerContext(false, requestMrbTrackerContext.getTraceBusiness(), "POST", 1800);
                    }

                }
                logger.info("invoke MsgDispatcher's dispatchListener() method begin.");
                dispatchListener(msg);
                logger.info("invoke MsgDispatcher's dispatchListener() method end.");

            } catch (Exception e) {
                logger.error("MsgDispatcher exception : ", e);
            } catch (Throwable t) {
                logger.error("MsgDispatcher Throwable : ", t);
            }
        }

        m_Handle = null;
        accepterGPC = null;
        commTimeoutChecker = null;

        logger.info("MsgDispatcher exited.");
    }

    /**
     * 对于请求类型的消息，根据命令字分发到提前注册的MessageListener
     * 
     * @param remsg
     */
    @SuppressWarnings({ "unchecked" })
    private void dispatchListener(MSGPacketExt remsg) {

        Integer key = remsg.mheader.cmdCode;

        Vector<MSGPacketExt> listeners = (Vector<MSGPacketExt>) commandIListeners.get(key);
        if (listeners != null) {
            MSGListener listener;
            try {
                Object[] tempArray = listeners.toArray();
                for (int i = 0; i < tempArray.length; i++) {
                    listener = (MSGListener) tempArray[i];
                    listener.receiveMessage(remsg);
                }
            } catch (Exception ex) {
                logger.error("error", ex);
            }
        } else {
            unknowCommReceiver.receiveMessage(remsg);
        }
    }

    /**
     * 对于回复类型的消息，根据cmdHandle分发
     * 
     * @param packet
     */
    private void dispatchReceiver(MSGPacketExt packet) {
        char cmdHandle = packet.mheader.cmdHandle;
        Character cmdHandleKey = Character.valueOf(cmdHandle);
        MSGListener recv = replyMessageListeners.get(cmdHandleKey);
        if (recv != null) {
            logger.info("dispatchReceiver()|MSGListener: " + recv + ":" + recv.hashCode()
                    + "  handleObj: " + ((int) cmdHandleKey));
            try {
                if (recv instanceof AppAidedMsgListener) {
                    if (recv.receiveMessage(packet)) {
                        replyMessageListeners.remove(cmdHandleKey);
                        commTimeoutChecker.removeItem(cmdHandleKey);
                        logger.info("dispatchReceiver()|remove handleObj: "
                                + ((int) cmdHandleKey));
                    }
                } else {
                    //先移除超时检查项，未处理完成时再重新设置
                    int timeout = commTimeoutChecker.removeItem(cmdHandleKey);
                    logger.info("invoke MSGListener's receiveMessage() method."+packet);
                    if (recv.receiveMessage(packet)) {
                        replyMessageListeners.remove(cmdHandleKey);

                        logger.info("dispatchReceiver() other MsgListener|remove handleObj: "
                                + (int) cmdHandleKey);
                    } else {
                        //没有处理成功，再重新设置超时检查项
                        if (timeout > 0) {
                            commTimeoutChecker.addItem(cmdHandleKey, packet.mheader.cmdCode,
                                    timeout);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("invoke MSGListener's receiveMessage() method error, cmdHandle="
                        + (int) cmdHandle, e);
            }
        } else {
            //监听队列中没有对应的接收器，转到unknowns消息队列
            unknowCommReceiver.receiveMessage(packet);
            logger.info("The receiver had been removed, cmdHandle=" + (int) cmdHandle);
        }
    }

    /**
     * 触发超时通知
     * 
     * @param cmdCode
     *            命令字
     * @param cmdHandle
     *            命令句柄
     */
    void timeout(int cmdCode, Character cmdHandle) {

        MSGListener recv = replyMessageListeners.remove(cmdHandle);
        if (recv != null) {
            CommHandle.logTrace("MsgDispatcher timeout in: ", cmdCode, cmdHandle.charValue());
            recv.timeout(cmdCode, cmdHandle);
            CommHandle.logTrace("MsgDispatcher timeout out: ", cmdCode, cmdHandle.charValue());
        }
        MrbTrackerContext.timeout(cmdHandle);
    }

    /**
     * 清除所有监听器
     */
    public void cancelListeners() {
        logger.info("invoke cancel listeners");
        commandIListeners.clear();
    }

    /**
     * 关闭消息接收器
     */
    public void close() {
        logger.info("Close MsgDispatcher.");
        m_bRun = false;

        if (commTimeoutChecker != null) {
            commTimeoutChecker.close();
        }

        cancelReceivers();

        cancelListeners();
    }

	/**
	 * 设置消息暂停接收
	 * 
	 * @param pauseReceive
	 *            是否暂停消息接受
	 */
	public void setPauseReceive(boolean pauseReceive) {
		this.pauseReceive = pauseReceive;
		logger.info("set pause receive " + pauseReceive);
	}
}
