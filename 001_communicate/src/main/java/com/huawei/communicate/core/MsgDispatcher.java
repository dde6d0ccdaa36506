/*
 * Routes incoming packets on its own thread. run takes each packet from the DataAccepter and, by
 * message type, sends it either to listeners registered per command code in listenTable or to the
 * single receiver registered per command handle in receivers. A CommTimeoutChecker, created with
 * this dispatcher and started in the constructor, keeps a timeout item per handle; timeout removes
 * and notifies a receiver whose command expired. close stops the loop and the checker, then wakes
 * waiting synchronous receivers and drops all listeners.
 */
package com.huawei.communicate.core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息分发者.
 *
 */
final class MsgDispatcher extends Thread {
    private static Logger logger = LoggerFactory
            .getLogger(MsgDispatcher.class);

    private volatile boolean running = true;

    private CommHandle m_Handle = null;

    private DataAccepter accepter = null;

    private CommTimeoutChecker checker = null;
    /**
     * Maps Integer command code to a Vector of listeners; a code's entry is removed once its
     * Vector becomes empty.
     */
    private Hashtable listenTable = new Hashtable();
    /**
     * Maps Character command handle to the one MSGListener expecting its reply; a new registration
     * for the same handle replaces the old one.
     */
    private ConcurrentHashMap receivers = new ConcurrentHashMap();

    private UnknownCommandReceiver unknownCommReceiver;

    //记下线程数目，给线程取个名字
    private static final AtomicInteger threadNum = new AtomicInteger(0);

    MsgDispatcher(CommHandle handle, DataAccepter accepter) {
        logger.info("Init MsgDispatcher.");

        this.m_Handle = handle;
        this.accepter = accepter;
        this.unknownCommReceiver = new UnknownCommandReceiver(m_Handle);
        // The shared counter gives each dispatcher thread a distinct name suffix.
        this.setName(this.getClass().getName() + threadNum.getAndIncrement());
        checker = new CommTimeoutChecker(this);
        checker.start();
    }

    public void addMessageReceiver(Character cmdHandle, MSGListener recv,
            int cmdCode, int timeout) {
        receivers.put(cmdHandle, recv);
        // Timeouts under 1000 fall back to the handle's default: 500 uses m_Handle.timeout, while
        // 1000 or 5000 are kept.
        if (timeout >= 1000) {
            // 如果Command里指定的超时时间不小于1000，则使用用户的timeout值
            checker.addItem(cmdHandle, cmdCode, timeout);
        } else {
            checker.addItem(cmdHandle, cmdCode, m_Handle.timeout);
        }
    }

    public void addMessageListener(int cmdCode, MSGListener listener) {
        Integer msgcode = cmdCode;
        //通过命令号获取listenTable表记录
        Vector lists = (Vector) listenTable.get(msgcode);
        //lists为null，向容器listenTable新增Vector对象
        if (lists == null) {
            lists = new Vector();
            lists.addElement(listener);
            listenTable.put(msgcode, lists);
        }
        else if (!lists.contains(listener)) {
            lists.addElement(listener);
        }
    }

    public void removeMessageListener(int cmdCode, MSGListener listener) {
        Integer msgcode = cmdCode;
        Vector lists = (Vector) listenTable.get(msgcode);
        if (lists != null) {
            lists.removeElement(listener);
            // Dropping the empty entry makes dispatchListener send that code to the
            // unknown-command receiver again.
            if (lists.isEmpty()) {
                listenTable.remove(msgcode);
            }
        }
    }

    public void removeMessageListener(int cmdCode) {
        Integer msgcode = cmdCode;
        Vector lists = (Vector) listenTable.get(msgcode);
        if (lists != null) {
            lists.removeAllElements();
            listenTable.remove(msgcode);
        }
    }

    public void removeReceiver(Character cmdHandle) {
        receivers.remove(cmdHandle);
    }

    // 删除该接收者对应的所有命令句柄及其超时项
    void removeReceiver(MSGListener receiver) {
        if (receiver == null) {
            logger.info("MSGListener is null");
            return;
        }

        // ConcurrentHashMap enumeration tolerates removal during the walk, so every handle mapped
        // to this receiver is removed along with its timeout item.
        Enumeration keys = receivers.keys();
        Character cmdHandle = null;
        while (keys.hasMoreElements()) {
            cmdHandle = (Character) keys.nextElement();
            if (receiver.equals(receivers.get(cmdHandle))) {
                removeReceiver(cmdHandle);
                removeTimeoutItem(cmdHandle);
            }
        }
    }

    /**
     * 取消所有处于同步等待状态的接收者，并唤醒等待线程.
     */
    public void cancelReceivers() {
        logger.error("invoke cancel receivers!");
        Enumeration keys = receivers.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            MSGListener msglistener = (MSGListener) receivers.get(key);
            // Synchronous receivers get flag -3 and a notifyAll under their own monitor so blocked
            // callers return; other receivers stay registered unless the handle is closed.
            if (msglistener instanceof MSGSyncReceiver) {
                ((MSGSyncReceiver) msglistener)
                        .setFlag(-3);
                synchronized (msglistener) {
                    msglistener.notifyAll();
                }
                receivers.remove(key);
            } else if (msglistener instanceof AppAidedMsgSyncReceiver) {
                ((AppAidedMsgSyncReceiver) msglistener)
                        .setFlag(-3);
                synchronized (msglistener) {
                    msglistener.notifyAll();
                }
                receivers.remove(key);
            }
        }

        if (null != m_Handle && m_Handle.isClosed()) {
            receivers.clear();
        }
    }

    /**
     * 删除CommTimeoutChecker的某条记录，使其不再监视.
     * @param cmdHandle Character
     */
    void removeTimeoutItem(Character cmdHandle) {
        checker.removeItem(cmdHandle);
    }

    void refreshTimeoutValue(int timeout, Character cmdHandle) {
        checker.refreshTimeoutValue(timeout, cmdHandle);
    }

    boolean checkTimeout(Character cmdHandle) {
        MSGListener listen = null;
        //接收者receivers中取出记录
        listen = (MSGListener) receivers.get(cmdHandle);
        // Returns false for application-aided listeners after recording a timeout packet; any
        // other receiver, or no receiver at all, yields true.
        if (listen instanceof AppAidedMsgListener) {
            ((AppAidedMsgListener) listen).addTimeoutPacket();
            return false;
        } else {
            return true;
        }
    }

    public void run() {
        while (running) {
            MSGPacketExt msg = accepter.getMessage();
            // A null packet is skipped and the loop asks the accepter again.
            if (msg == null) {
                logger.info("MsgDispatcher(): MSGPacketExt is NULL");
                continue;
            }
            // Types 1, 6, 9 and 21 go by command code, and types 2, 3, 7, 17, 27 and 28 go by
            // command handle; all other types are discarded.
            switch (msg.mheader.msgType) {
                case 1:
                case 6:
                case 9:
                case 21:
                    // 按命令号分发给监听器
                    m_Handle.refresh();
                    logger.info("invoke MsgDispatcher's dispatchListener() "
                            + "method begin.");
                    dispatchListener(msg);
                    logger.info("invoke MsgDispatcher's dispatchListener() "
                            + "method end.");
                    break;
                case 2:
                case 3:
                case 7:
                case 17:
                case 27:
                case 28:
                    // 按命令句柄分发给接收者
                    m_Handle.refresh();
                    logger
                            .info("invoke MsgDispatcher's dispatchReceiver() method begin.");
                    dispatchReceiver(msg);
                    logger.info("invoke MsgDispatcher's dispatchReceiver() "
                            + "method end.");
                    break;
                case 5:
                    // 命令号为0的报文只用于刷新连接状态
                    if (0 == msg.mheader.cmdCode) {
                        m_Handle.refresh();
                    }
                    break;
                default:
                    break;
            }
        }
        // 资源的销毁
        m_Handle = null;
        accepter = null;
        checker = null;
        logger.info("MsgDispatcher exited.");
    }

    /**
     * 分发给按命令号注册的监听器，无监听器时交给未知命令接收者.
     * @param msg MSGPacketExt
     */
    private void dispatchListener(MSGPacketExt msg) {
        Integer cmdcode = msg.mheader.cmdCode;
        Vector lists = (Vector) listenTable.get(cmdcode);
        if (lists == null) {
            // With no listener registered, the packet goes to the unknown-command receiver.
            unknownCommReceiver.receiveMessage(msg);
        } else {
            try {
                // Iterating a snapshot lets listeners register or unregister during dispatch; an
                // exception from one listener is logged and skips the listeners after it.
                Object[] temparray = lists.toArray();
                for (int i = 0; i < temparray.length; i++) {
                    MSGListener listen = (MSGListener) temparray[i];
                    listen.receiveMessage(msg);
                }
            } catch (Exception ex) {
                logger.error("error", ex);
            }
        }
    }

    /**
     * 分发给按命令句柄注册的接收者，接收者可能已被移除，所以加了判空.
     * @param msg MSGPacketExt
     */
    private void dispatchReceiver(MSGPacketExt msg) {
        char handle = msg.mheader.cmdHandle;
        Character chs = handle;
        MSGListener recv = (MSGListener) receivers.get(chs);
        // A missing receiver means the reply came after completion, removal or timeout, so the
        // packet is only logged.
        if (recv == null) {
            logger.info("The receiver had been removed, cmdHandle=" + (int) handle);
        } else {
            try {
                if (recv instanceof AppAidedMsgListener) {
                    // Application-aided listeners keep their timeout item while receiving; the
                    // receiver entry and the timeout item are both removed only once they report
                    // completion.
                    if (recv.receiveMessage(msg)) {
                        receivers.remove(chs);
                        checker.removeItem(chs);
                    }
                } else {
                    // 接收期间暂停该命令的超时检测，未处理完再重新加入.
                    int timers = checker.removeItem(chs);
                    logger.info("invoke MSGListener's receiveMessage() "
                            + "method." + msg);
                    if (recv.receiveMessage(msg)) {
                        receivers.remove(chs);
                    } else {
                        // The checker's returned value is re-added only when positive, under this
                        // packet's command code; otherwise the unfinished receiver stays mapped
                        // with no timeout item.
                        if (timers > 0) {
                            checker.addItem(chs, msg.mheader.cmdCode, timers);
                        }
                    }
                }
            } catch (Exception ex) {
                logger
                        .error(
                                "invoke MSGListener's receiveMessage() "
                                        + "method error, cmdHandle="
                                        + (int) handle, ex);
            }
        }
    }

    /**
     * 当Command超时时，Dispatcher会调用此方法.
     * @param cmdCode int: Command的命令号
     * @param cmdHandle Character: Command的命令句柄
     */
    void timeout(int cmdCode, Character cmdHandle) {
        MSGListener receiver = null;
        // remove is atomic, so for one registration the timeout notice reaches the receiver at
        // most once, and any later reply finds no receiver.
        receiver = (MSGListener) receivers.remove(cmdHandle);
        // 接收者已被移除说明已处理，否则通知其超时
        if (receiver != null) {
            CommHandle.logTrace("MsgDispatcher timeout in: ", cmdCode,
                    cmdHandle.charValue());
            receiver.timeout(cmdCode, cmdHandle);
            CommHandle.logTrace("MsgDispatcher timeout out: ", cmdCode,
                    cmdHandle.charValue());
        }
    }

    public void cancelListeners() {
        logger.info("invoke cancel listeners");
        listenTable.clear();
    }

    /**
     * 停止分发线程和超时检测，取消所有接收者和监听器.
     */
    public void close() {
        logger.info("Close MsgDispatcher.");
        running = false;
        // checker is null once run has exited, hence the check.
        if (checker != null) {
            checker.close();
        }
        cancelReceivers();
        cancelListeners();
    }
}
