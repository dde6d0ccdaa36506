/*
 * Tracks pending synchronous commands and, on its own thread, reports those whose reply is
 * overdue. Callers register a command with addItem, keyed by its cmdHandle, can change its limit
 * with refreshTimeoutValue, and drop it with removeItem when the reply arrives. About once per
 * interval, run adds one tick to every item. Once an item outlives its timeout plus one interval,
 * run asks the dispatcher whether the command is really overdue. If so it reports the timeout and
 * drops the item; otherwise it restarts the count. All map access synchronizes on itemMap, and
 * close ends the loop, after which the map is emptied.
 */
package com.huawei.communicate.impl.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provide the function of checking if a SYNC message is time out.
 * 
 */
final class CommTimeoutChecker extends Thread
{
    private static Logger logger = LoggerFactory.getLogger(MsgDispatcher.class);
    
    /**
     * Returned by removeItem when no item exists for the handle, so callers can tell it apart from
     * a real timeout.
     */
    private static final int REMOVE_ITEM_FAILED = -1;
    
    /**
     * Poll period of run and the unit of CheckItem.count, so count * CHECK_INTERVAL approximates
     * elapsed milliseconds.
     */
    private static final int CHECK_INTERVAL = 1000;// milliseconds
    private static final int ONE_SECOND = 1000;// milliseconds
        
    private MsgDispatcher dispatcher = null;

    /**
     * Volatile so the run loop sees the false written by close from another thread.
     */
    private volatile boolean running = true;    
    
    /** 以cmdHandle为键的待检查项 */
    private Map<Character, CheckItem> itemMap = new HashMap<Character, CheckItem>();

    /** 待检查项 */    
    private static class CheckItem
    {
        Character cmdHandle;
        int cmdCode;
        int timeout;// milliseconds
        /**
         * Ticks seen since the item was added or last reset in run.
         */
        int count = 0;
    }
    
    /**
     * Shared by all instances so each checker thread gets a distinct name suffix: 0, 1, 2 and so
     * on.
     */
    private static final AtomicInteger threadNum = new AtomicInteger(0);
    
    CommTimeoutChecker(MsgDispatcher disp)
    {
        this.dispatcher = disp;
        setName(this.getClass().getName() + threadNum.getAndIncrement());
    }
    
    /**
     * Adding the same handle again replaces the old item, which restarts its count at zero.
     */
    public void addItem(Character cmdHandle, int cmdCode, int timeout)
    {
        if (itemMap == null)
        {
            return;
        }
        
        CheckItem item = new CheckItem();
        item.cmdHandle = cmdHandle;
        item.cmdCode = cmdCode;
        item.timeout = timeout;
        synchronized (itemMap)
        {
            itemMap.put(cmdHandle, item);
        }   
    }
    
    /**
     * Returns the removed item's timeout in milliseconds, or -1 when nothing is registered, for
     * example because run already reported and dropped it.
     */
    public int removeItem(Character cmdHandle)
    {
        if (itemMap == null)
        {
            return REMOVE_ITEM_FAILED;
        }
        
        CheckItem item = null;
        synchronized (itemMap)
        {
            item = itemMap.remove(cmdHandle);
        }
        
        if (item == null)
        {
            return REMOVE_ITEM_FAILED;
        }
        else
        {
            return item.timeout;
        }
        
    }
    
    /**
     * newValue在客户端填, 单位是秒，要转换成毫秒
     */
    void refreshTimeoutValue(int newValue, Character cmdHandle)
    {
        if (itemMap == null)
        {
            return;
        }
        CheckItem item = null;

        synchronized (itemMap)
        {
            item = itemMap.get(cmdHandle);
        }

        // Only a positive value for a registered handle is applied. The count is left as is, so
        // the new limit is measured from when the item was added or last reset. Example: newValue
        // 30 sets the timeout to 30000 ms.
        if (item != null && newValue > 0)
        {
            // newValue是秒  转换成毫秒
            item.timeout = newValue * ONE_SECOND;

            logger.info(
                "Refresh timeout value, cmdHandle=" + (int) cmdHandle.charValue() + ", newValue=" + newValue);
        }
        else
        {
            if (item == null)
            {
                logger.error("CommTimeoutChecker refreshTimeoutValue failed: CheckItem is null, cmdHandle="
                    + (int) cmdHandle.charValue());
            }
            
            if (newValue <= 0)
            {
                logger.error("CommTimeoutChecker refreshTimeoutValue failed: newValue=" + newValue);
            }
        }

    }
    
    
    
    /**
     * An exception in one pass is logged and the loop carries on, so a single failure does not
     * stop the checking.
     */
    @Override
    public void run()
    {
        /** 项对象 */
        CheckItem item = null;
        boolean isTimeout = false;
        
        while (running)
        {
            try
            {
                synchronized (this)
                {
                    // The body runs exactly once. The wait ends after CHECK_INTERVAL, on notify,
                    // or on the interrupt from close, which lands in the catch below; running is
                    // then false and the loop exits.
                    for (boolean condition = true; condition; condition = false)
                    {
                        this.wait(CHECK_INTERVAL);
                    }
                }
                
                synchronized(itemMap)
                {
                    if (!itemMap.isEmpty())
                    {
                        Iterator<CheckItem> list = itemMap.values().iterator();
                        
                        while (list.hasNext())
                        {
                            item = list.next();
                            item.count ++;
                            
                            // Example: with a timeout of 5000 ms and 1000 ms ticks, the check
                            // fires at count 6, one interval after the raw timeout.
                            if (item.count * CHECK_INTERVAL >= item.timeout + CHECK_INTERVAL)//实时改客户端同步超时时间时，保证比itemMap中的时间多是因为对MSGDispatcher是否需要响应做了时延（为了防止MSGDispatcher一直不响应，判断错误的情况发生）
                            {
                                // When the dispatcher answers no, count goes back to zero, so the
                                // item waits another full timeout plus one interval before it is
                                // asked again.
                                isTimeout  = dispatcher.checkTimeout(item.cmdHandle);
                                if (isTimeout)
                                {
                                    logger.info("CommTimeoutChecker Timeout! First check if MsgDispatcher thread is blocked."
                                        + item.cmdCode+" "+item.timeout+" "+item.count); 
                                    dispatcher.timeout(item.cmdCode, item.cmdHandle);
                                    // Removal goes through the iterator so the iteration over the
                                    // map stays valid.
                                    list.remove();
                                }
                                else
                                {
                                    item.count = 0;
                                }
                            }
                        }
                    }
                }              
            }
            catch (Exception e)
            {
                logger.error("CommTimeoutChecker exception:", e);
            }          
        }

        // Reached once running is false; empties the map and drops the dispatcher under the same
        // lock the other methods use.
        cleanRes();
        logger.info("CommTimeoutChecker exited!");
    }
    
    private void cleanRes()
    {
        synchronized (itemMap)
        {
            dispatcher = null;
            itemMap.clear();
        }    
    }
    
    public void close()
    {
        running = false;
        
        // The interrupt ends a wait in progress at once rather than after up to one interval.
        this.interrupt();
    }
}
