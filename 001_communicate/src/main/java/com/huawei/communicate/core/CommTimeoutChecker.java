/*
 * Runs a background thread that tracks pending commands by handle and ages each tracked entry
 * about once a second. When an entry passes its limit, the thread asks MsgDispatcher whether the
 * entry has really timed out. Callers register a handle with addItem and drop it with removeItem,
 * and refreshTimeoutValue can change a pending limit. addItem, removeItem, refreshTimeoutValue and
 * the check loop all lock itemMap. Entries only age once run is started, and close ends the loop,
 * after which the dispatcher reference is dropped and the map cleared.
 */
package com.huawei.communicate.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CommTimeoutChecker extends Thread {
    private static Logger logger = LoggerFactory.getLogger(CommTimeoutChecker.class);

    private static final int REMOVE_ITEM_FAILED = -1;
    private static final int CHECK_INTERVAL = 1 * 1000; // 1000 ms check interval
    private static final int ONE_SECOND = 1000;

    /**
     * Reference to the msg dispatcher.
     */
    private MsgDispatcher dispatcher = null;

    /**
     * The flag of the timeout checher exit.
     */
    private volatile boolean running = true;

    /**
     * Maps a Character command handle to its CheckItem; a second addItem with the same handle
     * replaces the earlier entry, and its count starts again from 0.
     */
    private Map itemMap = new HashMap();

    private static final AtomicInteger threadNum = new AtomicInteger(0);

    /**
     * count is the number of check passes the entry has gone through; timeout is in milliseconds
     * and is compared with count times CHECK_INTERVAL.
     */
    private static class CheckItem {
        Character cmdHandle;
        int cmdCode;
        int timeout;
        int count = 0;
    }

    CommTimeoutChecker(MsgDispatcher disp) {
        dispatcher = disp;
        // The static counter gives each instance a distinct thread name suffix: 0 for the first, 1
        // for the next.
        setName(getClass().getName() + threadNum.getAndIncrement());
    }

    /**
     * timeout is stored as given and read by run as milliseconds.
     */
    public void addItem(Character cmdHandle, final int cmdCode, final int timeout) {
        if (null == itemMap) {
            return;
        }

        CheckItem item = new CheckItem();
        item.cmdHandle = cmdHandle;
        item.cmdCode = cmdCode;
        item.timeout = timeout;

        synchronized (itemMap) {
            itemMap.put(cmdHandle, item);
        }
    }

    /**
     * Returns the removed entry's timeout, or REMOVE_ITEM_FAILED (-1) when the handle was not
     * tracked.
     */
    public int removeItem(Character cmdHandle) {
        if (null == itemMap) {
            return REMOVE_ITEM_FAILED;
        }

        CheckItem item = null;

        synchronized (itemMap) {
            item = (CheckItem) itemMap.remove(cmdHandle);
        }

        if (null == item) {
            return REMOVE_ITEM_FAILED;
        }

        return item.timeout;
    }

    /**
     * newValue is in seconds and is stored as milliseconds, so 5 becomes 5000. count is kept, so
     * passes already counted still apply. An untracked handle, or a value of zero or less, changes
     * nothing and is only logged.
     */
    void refreshTimeoutValue(final int newValue, Character cmdHandle) {
        if (null == itemMap) {
            return;
        }

        CheckItem item = null;

        synchronized (itemMap) {
            item = (CheckItem) itemMap.get(cmdHandle);
        }

        if (null != item && newValue > 0) {
            item.timeout = newValue * ONE_SECOND;
            logger.info("Refresh timeout value, cmdHandle=" + (int) cmdHandle.charValue()
                    + ", newValue=" + newValue);
        } else {
            if (null == item) {
                logger.error(
                        "CommTimeoutChecker refreshTimeoutValue failed: CheckItem is null, cmdHandle="
                                + (int) cmdHandle.charValue());
            }
            if (newValue <= 0) {
                logger.error(
                        "CommTimeoutChecker refreshTimeoutValue failed: newValue=" + newValue);
            }
        }
    }

    public void run() {
        try {
            while (running) {
                synchronized (this) {
                    // Waits up to one interval. close interrupts this wait, which throws
                    // InterruptedException and ends the loop.
                    wait(CHECK_INTERVAL);
                }
                synchronized (itemMap) {
                    if (itemMap.isEmpty()) {
                        continue;
                    }

                    Iterator list = itemMap.values().iterator();
                    CheckItem item = null;
                    boolean isTimeout = false;
                    while (list.hasNext()) {
                        item = (CheckItem) list.next();
                        item.count++;

                        // Timeout occours, check the thread of MsgDispatcher if blocked.
                        if (item.count * CHECK_INTERVAL >= item.timeout + CHECK_INTERVAL) {
                            isTimeout = dispatcher.checkTimeout(item.cmdHandle);
                            if (isTimeout) {
                                logger.info(
                                        "Timeout! First check if MsgDispatcher thread is blocked.");
                                dispatcher.timeout(item.cmdCode, item.cmdHandle);
                                // Removing through the iterator avoids
                                // ConcurrentModificationException while walking the values.
                                list.remove();
                            } else { // if not timeout, reset counter
                                // The dispatcher did not confirm a timeout, so the entry must wait
                                // a full timeout plus one interval again.
                                item.count = 0;
                            }
                        }
                    }
                }
            }
        } catch (InterruptedException ex) {
            logger.error("error", ex);
        }

        // Reached after close or an interrupt; from here the checker holds no entries and no
        // dispatcher.
        dispatcher = null;
        itemMap.clear();
        logger.info("CommTimeoutChecker exited!");
    }

    public void close() {
        running = false;
        interrupt();
    }
}
