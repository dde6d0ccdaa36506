/*
 * Retries a CommHandle connection until it succeeds, the handle is closed or the retry limit is
 * reached, reporting each phase through stateChanged events. The retry interval and limit come
 * from the "interval" and "maxtimes" properties. The wait before each next attempt grows with the
 * attempt number and is capped at 30 seconds. An exception thrown during an attempt sleeps with
 * the same backoff instead of ending the loop.
 */
package com.huawei.communicate.impl.core;

import com.huawei.communicate.core.CommHandle;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Reconnector {
    private static Logger logger = LoggerFactory.getLogger(Reconnector.class);

    public static final int MAX_INTERVAL = 30; // 秒
    public static final int MAX_TIMES = 100000;
    public static final int DEFAULT_INTERVAL = 1; // 秒
    public static final int DEFAULT_TIMES = Integer.MAX_VALUE; // 2147483647

    /** 间隔时间 */
    protected int ninterval = DEFAULT_INTERVAL;

    /** 最大重试次数 */
    protected int maxtimes = DEFAULT_TIMES;

    private static final long ONE_SECOND = 1000L;

    public Reconnector(Properties props) {

        // 获取重连间隔属性
        String s_inter = props.getProperty("interval");
        if (s_inter != null) {
            try {
                ninterval = Integer.parseInt(s_inter);
                // An out-of-range value falls back to the 1-second default rather than being
                // clamped, so "45" gives 1, not 30.
                ninterval = (ninterval <= MAX_INTERVAL && ninterval >= 1) ? ninterval
                        : DEFAULT_INTERVAL;
            } catch (NumberFormatException e) {
                ninterval = DEFAULT_INTERVAL;
                logger.warn("Reconnector()", e);
            }
        }

        // 获取重连最大次数属性
        String s_maxtimes = props.getProperty("maxtimes");
        if (s_maxtimes != null)
        {
            try
            {
                maxtimes = Integer.parseInt(s_maxtimes);
                // A value outside 1..100000 becomes Integer.MAX_VALUE, so "0" means unlimited
                // retries rather than none.
                maxtimes = (maxtimes <= MAX_TIMES && maxtimes >= 1) ? maxtimes : DEFAULT_TIMES;
            } catch (NumberFormatException e)
            {
                maxtimes = DEFAULT_TIMES;
                logger.warn("Reconnector()", e);
            }
        }
    }

    public boolean reconnect(CommHandle consumer) {
        int p_retry = 0;

        while (!consumer.isClosed()) {

            p_retry++;

            try {
                consumer.stateChanged(CommStateEvent.RECONNECT_RUN);

                if (consumer.reconnect()) {
                    consumer.stateChanged(CommStateEvent.RECONNECT_SUCCESS);
                    return true;
                } else {
                    consumer.stateChanged(CommStateEvent.RECONNECT_FAILED);
                }

                // With maxtimes 3, failed attempts 1 and 2 wait and retry, and attempt 3 aborts,
                // for three tries in all.
                if (isContinue(p_retry)) {
                    // Linear backoff: with an interval of 5, attempt 3 waits 15 s, and attempt 7
                    // (35 s) is capped at 30 s.
                    int interval = p_retry * ninterval;
                    if (interval > MAX_INTERVAL)
                    {
                        interval = MAX_INTERVAL;
                    }
                    consumer.stateChanged(CommStateEvent.RECONNECT_WAIT);
                    Thread.sleep(interval * ONE_SECOND);
                } else {
                    consumer.stateChanged(CommStateEvent.RECONNECT_ABORT);
                    return false;
                }

            } catch (Exception e) {
                logger.warn("reconnect() exception:", e);
                // An exception uses up a retry and shares the same backoff; at the limit it
                // returns false without sending a RECONNECT_ABORT event.
                if (!pauseAfterError(p_retry)) {
                    return false;
                }
            } catch (Throwable t) {
                logger.warn("reconnect() error:", t);
                if (!pauseAfterError(p_retry)) {
                    return false;
                }
            }
        }

        // Reached only when the handle is found closed before an attempt.
        consumer.stateChanged(CommStateEvent.RECONNECT_EXIT);
        return false;
    }

    // 继续重连判断
    protected boolean isContinue(int retrys) {
        // Also consulted by pauseAfterError, so overriding it changes the stopping rule on both
        // paths.
        return retrys < maxtimes;
    }

    // 异常后等待，超过次数返回false
    private boolean pauseAfterError(int retrys) {
        if (!isContinue(retrys)) {
            return false;
        }
        int interval = retrys * ninterval;
        if (interval > MAX_INTERVAL) {
            interval = MAX_INTERVAL;
        }
        try {
            Thread.sleep(interval * ONE_SECOND);
        } catch (InterruptedException e) {
            logger.warn("reconnect() interrupted:", e);
        }
        return true;
    }
}
