/*
 * Owns the ReferenceQueue shared by weak receiver wrappers and, from class loading on, drains it
 * once a second on a daemon timer, calling clean() on each enqueued ICleanable. Because poll() and
 * getQueue() synchronize on the class, draining never runs concurrently with a caller fetching the
 * queue.
 */
package com.huawei.communicate.impl.util.ref;

import java.lang.ref.ReferenceQueue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * WeakReference类工具类,一些通用的静态信息,如队列等均放置在此
 */
public final class WeakReferenceUtil {

    /**
     * 引用队列信息
     */
    private static ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
    /**
     * 轮询引用队列的间隔(毫秒)
     */
    private static final long POLL_INTERVAL = 1 * 1000L;

    static {
        startPollTimer();
    }

    private static void startPollTimer() {
        // The daemon flag keeps this timer thread from blocking JVM exit; the first poll runs
        // after 1000 ms.
        Timer t = new Timer("WeakReferenceUtil:WeakReference collector", true);
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                poll();
            }
        }, POLL_INTERVAL, POLL_INTERVAL);
    }

    private static synchronized void poll() {
        if (null == queue) {
            queue = new ReferenceQueue<Object>();
        }
        Object o;
        while ((o = queue.poll()) != null) {
            if (o instanceof ICleanable) {
                ICleanable weak = (ICleanable) o;
                weak.clean();
            }
        }
    }

    /**
     * 私有的构造器
     */
    private WeakReferenceUtil() {
    }

    /**
     * 返回引用队列
     * @return ReferenceQueue<?>
     */
    public static synchronized ReferenceQueue<Object> getQueue() {
        return queue;
    }
}
