/*
 * Drives repeated reconnection of a CommHandle with a growing pause between failed attempts. The
 * constructor reads interval (in seconds) and maxtimes from the properties, replacing out-of-range
 * or unparsable values with defaults. reconnect loops until success, until isContinue refuses
 * another try, or until the handle is closed or the thread is interrupted, and it reports each
 * phase through stateChanged.
 */
package com.huawei.communicate.core;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 重连者.
 *
 */
public class Reconnector {
    private static Logger logger = LoggerFactory.getLogger(Reconnector.class);

    // 每次重连尝试中间时间的最大值
    public static final int MAX_INTERVAL = 30;

    // 最大重连尝试次数
    public static final int MAX_TIMES = 100000;

    // 重连尝试中间时间
    public static final int DEFAULT_INTERVAL = 1;

    // 默认的断线重连尝试次数
    public static final int DEFAULT_TIMES = Integer.MAX_VALUE;

    //每次重连尝试中间时间
    protected int ninterval = DEFAULT_INTERVAL;

    // 最大重连尝试次数
    protected int maxtimes = DEFAULT_TIMES;

    // 1000 ms
    private static final long ONE_SECOND = 1000L;

    /**
     * 构造器. 从配置中拿到连接的最大尝试次数和间隔时间
     * @param params Properties
     */
    public Reconnector(Properties params) {
        String s_inter = params.getProperty("interval");
        if (s_inter != null) {
            try {
                ninterval = Integer.parseInt(s_inter);
                // Only 1 to 30 is accepted: "45" or "0" becomes 1.
                ninterval = (ninterval <= MAX_INTERVAL && ninterval >= 1) ? ninterval
                        : DEFAULT_INTERVAL;
            } catch (NumberFormatException e) {
                ninterval = DEFAULT_INTERVAL;
                logger.warn("Reconnector()", e);
            }
        }

        String s_maxtimes = params.getProperty("maxtimes");
        if (s_maxtimes != null) {
            try {
                maxtimes = Integer.parseInt(s_maxtimes);
                // Values outside 1 to 100000 mean no practical limit: "0" or "200000" becomes
                // Integer.MAX_VALUE.
                maxtimes = (maxtimes <= MAX_TIMES && maxtimes >= 1) ? maxtimes
                        : DEFAULT_TIMES;
            } catch (NumberFormatException e) {
                maxtimes = DEFAULT_TIMES;
                logger.warn("Reconnector()", e);
            }
        }
    }

    /**
     * 重连.
     * @param consumer CommHandle: 通信句柄
     * @return true connected, false disconnected.
     */
    public boolean reconnect(CommHandle consumer) {
        //失败间隔周期,单位为秒，保护最大值为30.
        int interval = 0;
        //重连次数
        int p_retry = 0;
        try {
        	// Each attempt reports RECONNECT_RUN and then SUCCESS or FAILED; a failure is followed
        	// either by ABORT or by WAIT and a pause.
        	while(!consumer.isClosed()){
        		consumer.stateChanged(CommStateEvent.RECONNECT_RUN);
                ++p_retry;
                //重连尝试
                if (consumer.reconnect()) {
                	//重连成功
                    consumer.stateChanged(CommStateEvent.RECONNECT_SUCCESS);                    
                    return true;
                } else {
                	//重连失败
                    consumer.stateChanged(CommStateEvent.RECONNECT_FAILED);
                    //判断是否继续
                    if (!isContinue(p_retry)) {
                        //不再重连
                        consumer.stateChanged(CommStateEvent.RECONNECT_ABORT);
                        return false;
                    } else {
                    	//继续尝试重连
                        interval = p_retry * ninterval;
                        interval = (interval > Reconnector.MAX_INTERVAL) ? Reconnector.MAX_INTERVAL
                                : interval;
                        consumer.stateChanged(CommStateEvent.RECONNECT_WAIT);
                        Thread.sleep(interval * ONE_SECOND);
                    }
                }
        	}
        } catch (InterruptedException e) {
            // An interrupt during the pause ends reconnecting and falls through to RECONNECT_EXIT
            // and a false result.
            logger.warn("reconnect()", e);
        }
        //已关闭
        consumer.stateChanged(CommStateEvent.RECONNECT_EXIT);        
        return false;
    }

    protected boolean isContinue(int retrys) {
        // With maxtimes 3, the first two failures continue and the third aborts, so at most three
        // attempts run.
        return (retrys < maxtimes);
    }
}
