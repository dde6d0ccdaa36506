/*
 * Holds one shared ReferenceQueue for weak wrappers and, once the class loads, polls it every
 * second on a daemon timer, calling clean on each enqueued ICleanable. Wrappers built with
 * getQueue are therefore unregistered within about a second after the collector enqueues them.
 */
package com.huawei.communicate.util.ref;

import java.lang.ref.ReferenceQueue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * Tool class manage the weak reference to clean resources
 * 
 * 
 */
public final class WeakReferenceUtil
{
    private static ReferenceQueue queue = new ReferenceQueue();

    static
    {
        startPollTimer();
    }

    private WeakReferenceUtil()
    {
    }

    /**
     * As a compile-time constant it can be used in the static block above even though it is
     * declared later.
     */
    private static final long POLL_INTERVAL = 1000L;

    /**
     * 
     * Regularly collect garbage weak reference
     * 
     */
    private static void startPollTimer()
    {
        // The timer thread is a daemon, so it does not keep the JVM alive.
        Timer t = new Timer("WeakReferenceUtil:WeakReference collector", true);
        t.schedule(new TimerTask()
        {
            public void run()
            {
                poll();
            }
        }, POLL_INTERVAL, POLL_INTERVAL);
    }

    private static synchronized void poll()
    {

        if (null == queue)
        {
            queue = new ReferenceQueue();
        }
        Object o;
        // Each tick drains every reference enqueued so far; entries that are not ICleanable are
        // simply discarded.
        while ((o = queue.poll()) != null)
        {
            if (o instanceof ICleanable)
            {
                ICleanable weak = (ICleanable) o;
                weak.clean();
            }
        }
    }

    public static ReferenceQueue getQueue()
    {
        return WeakReferenceUtil.queue;
    }

}
