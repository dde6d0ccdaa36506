/*
 * Keeps a registry of active trackers keyed by trace id and span id, a per-thread current key, a
 * map from one-character handles to keys, and two pools that recycle server and client tracker
 * objects. Callers register a tracker with addTracker or setCurrentTracker and look it up later.
 * They then either remove it or end it through a timeout method, which marks it with error code
 * 504. A background timer runs a sweep every 30 seconds; it ends lagging trackers, trims the
 * registry past capacity and empties both pools, and stop cancels that timer.
 */
package com.huawei.communicate.impl.util.mrbtalc.impl;

import com.huawei.communicate.impl.util.mrbtalc.api.TrackerManager;
import com.huawei.communicate.util.mrbtalc.api.Tracker;
import com.huawei.communicate.util.mrbtalc.config.TalcConfigure;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerManagerImpl extends TrackerManager {

    /**
     * Holds the calling thread's current tracker key. Threads started from it inherit the same
     * key, and a thread that never set one reads the empty string.
     */
    private static final ThreadLocal<String> TRACKER = new InheritableThreadLocal<String>() {
        @Override
        protected String initialValue() {
            return "";
        }
    };

    private static final String UNDERLINE = "_";

    // 30 seconds
    private static final int TICK_INTERVAL = 30000;

    /**
     * Grace margin for the sweep: an entry is ended once its tickTimeout result drops below -15,
     * or under capacity pressure once it is at least 15 below the lowest value seen.
     */
    public static final int TRACKER_INTERVAL = 15;

    private static final long TRACKER_CAPACITY = 6000;

    private static final long TRACKER_DELETE_COUNT = 1000;

    /**
     * Shared by every instance; each constructor call replaces it with a new daemon timer, and
     * stop cancels whichever timer it holds last.
     */
    private static volatile Timer tickTimer = null;

    private static final Logger logger = LoggerFactory.getLogger(TrackerManagerImpl.class);

    private static ConcurrentLinkedQueue<Tracker> srvTrackerPool = new ConcurrentLinkedQueue<Tracker>();

    private static ConcurrentLinkedQueue<Tracker> cltTrackerPool = new ConcurrentLinkedQueue<Tracker>();

    private static int MRB_TIME_OUT = 504;

    private volatile Map<String, Tracker> trackerMap = new ConcurrentHashMap<String, Tracker>();

    private volatile Map<Character, String> handleTrackerMap = new ConcurrentHashMap<Character, String>();

    /**
     * The sweep first runs 60 seconds after construction and then every 30 seconds on a daemon
     * thread, so it does not keep the JVM alive.
     */
    public TrackerManagerImpl() {
        seTimerStaticValue();
        tickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // least ends as the lowest tickTimeout result of this pass, or
                    // Integer.MAX_VALUE when the map is empty.
                    int least = Integer.MAX_VALUE;
                    if (!trackerMap.isEmpty()) {
                        int tmpTimeOut = Integer.MAX_VALUE;
                        for (Map.Entry<String, Tracker> entry : trackerMap.entrySet()) {
                            tmpTimeOut = entry.getValue().tickTimeout();
                            if (tmpTimeOut < -TRACKER_INTERVAL) {
                                logger.warn("remove expire tracker key: {}", entry.getKey());
                                // Removing during iteration is allowed because ConcurrentHashMap
                                // iterators tolerate concurrent changes.
                                timeout(entry.getKey());
                            }
                            if (least > tmpTimeOut) {
                                least = tmpTimeOut;
                            }
                        }
                    }
                    // With 6000 or more entries, up to 1000 trackers at least 15 below the lowest
                    // value are forced out. For example, if least is -10, entries whose
                    // tickTimeout result is -25 or lower go. tickTimeout is called again here, so
                    // the compared values are fresh ones.
                    if (trackerMap.size() >= TRACKER_CAPACITY) {
                        int count = 0;
                        for (Map.Entry<String, Tracker> entry : trackerMap.entrySet()) {
                            if (entry.getValue().tickTimeout() <= (least - TRACKER_INTERVAL)) {
                                logger.warn("reach max limit, force remove tracker key: {}", entry.getKey());
                                timeout(entry.getKey());
                                count++;
                            }
                            if (count >= TRACKER_DELETE_COUNT) {
                                break;
                            }
                        }
                    }
                    //clear pool once in 30 seconds
                    srvTrackerPool.clear();
                    cltTrackerPool.clear();
                } catch (Exception e) {
                    logger.error("remove expire tracker key: {}", e);
                } catch (Throwable t) {
                    logger.error("remove expire tracker key: {}", t);
                }
            }
        }, 60000, TICK_INTERVAL);
    }

    private static void seTimerStaticValue() {
        tickTimer = new Timer(true);
    }

    @Override
    public Tracker createTracker(boolean isClient) {
        if (isClient) {
            return getClientTracker();
        }
        return getServerTracker();
    }

    @Override
    public boolean enableTracker() {
        return TalcConfigure.getInstance().enableTracker();
    }

    @Override
    public Tracker getServerTracker() {
        Tracker tracker = srvTrackerPool.poll();
        if (tracker == null) {
            tracker = new SrvTrackerImpl();
        }
        return tracker;
    }

    @Override
    public Tracker getServerTracker(boolean isAsync) {
        // The cast needs every tracker released into the server pool to be a SrvTrackerImpl, or a
        // ClassCastException is thrown.
        SrvTrackerImpl tracker = (SrvTrackerImpl) getServerTracker();
        tracker.setAsync(isAsync);
        return tracker;
    }

    @Override
    public Tracker getClientTracker() {
        Tracker tracker = cltTrackerPool.poll();
        if (tracker == null) {
            tracker = new CltTrackerImpl();
        }
        return tracker;
    }

    @Override
    public Tracker getClientTracker(boolean isAsync) {
        CltTrackerImpl tracker = (CltTrackerImpl) getClientTracker();
        tracker.setAsync(isAsync);
        return tracker;
    }

    @Override
    public void releaseSrvTracker(Tracker tracker) {
        srvTrackerPool.add(tracker);
    }

    @Override
    public void releaseCltTracker(Tracker tracker) {
        cltTrackerPool.add(tracker);
    }

    @Override
    public void setCurrentTracker(String traceId, String spanId, Tracker tracker) {
        // Registers the tracker under traceId_spanId, for example t1_s2, then points this thread
        // at that key so getCurrentTracker can find it.
        addTracker(traceId, spanId, tracker);
        String trackerKey = traceId + UNDERLINE + spanId;
        TRACKER.set(trackerKey);
    }

    @Override
    public void clearCurrentTracker() {
        // Only the thread's key is cleared; the tracker stays registered until removed or timed
        // out.
        TRACKER.set("");
    }

    @Override
    public void addTracker(String traceId, String spanId, Tracker tracker) {
        String trackerKey = traceId + UNDERLINE + spanId;
        trackerMap.put(trackerKey, tracker);
    }

    @Override
    public Tracker getCurrentTracker() {
        String trackerKey = TRACKER.get();
        // Null when no current key is set; a key whose tracker was already removed also yields
        // null.
        if (null == trackerKey || trackerKey.isEmpty()) {
            return null;
        }
        return trackerMap.get(trackerKey);
    }

    @Override
    public Tracker getTracker(String traceId, String spanId) {
        String trackerKey = traceId + UNDERLINE + spanId;
        return trackerMap.get(trackerKey);
    }

    @Override
    public void removeTracker(String traceId, String spanId) {
        String trackerKey = traceId + UNDERLINE + spanId;
        trackerMap.remove(trackerKey);
    }

    @Override
    public void addTrackerHandle(String traceId, String spanId, Character handle) {
        String trackerKey = traceId + UNDERLINE + spanId;
        // Only the handle mapping is stored; the tracker itself must be registered through
        // addTracker or setCurrentTracker.
        handleTrackerMap.put(handle, trackerKey);
    }

    @Override
    public void removeTrackerHandle(Character handle) {
        String trackerKey = handleTrackerMap.get(handle);
        if (trackerKey != null) {
            // Drops the tracker without ending it, unlike timeout(Character); the handle mapping
            // is removed either way.
            trackerMap.remove(trackerKey);
        }
        handleTrackerMap.remove(handle);
    }

    @Override
    public void timeout(Character handle) {
        String trackerKey = handleTrackerMap.get(handle);
        if (trackerKey != null) {
            timeout(trackerKey);
        }
        handleTrackerMap.remove(handle);
    }

    @Override
    public void timeout(String traceId, String spanId) {
        String trackerKey = traceId + UNDERLINE + spanId;
        timeout(trackerKey);
    }

    private void timeout(String trackerKey) {
        Tracker tracker = trackerMap.get(trackerKey);
        if (tracker != null) {
            // Records code 504 and a description, ends the tracker as failed, then unregisters it;
            // unknown keys are ignored.
            tracker.appendExtInfo("errCode", String.valueOf(MRB_TIME_OUT));
            tracker.appendExtInfo("errDesc", "MRB TimeOut.");
            tracker.end(false, MRB_TIME_OUT);
            trackerMap.remove(trackerKey);
        }
    }

    @Override
    public void stop() {
        srvTrackerPool.clear();
        cltTrackerPool.clear();
        // Read into a local so the null check and cancel act on the same timer.
        Timer timer = tickTimer;
        if (timer != null) {
            timer.cancel();
        }
        TalcMgr.getInstance().shutdown();
    }
}
