package com.huawei.communicate.util.mrbtalc.api;

import com.huawei.communicate.impl.util.mrbtalc.api.TrackerManager;
import com.huawei.communicate.impl.util.mrbtalc.impl.CltTrackerImpl;
import com.huawei.communicate.impl.util.mrbtalc.impl.SrvTrackerImpl;
import com.huawei.communicate.impl.util.mrbtalc.impl.TrackerManagerImpl;
import com.huawei.communicate.util.mrbtalc.config.TalcConfigure;

/**
 * Static entry to the process's tracker manager. Each method hands the call to the manager method
 * of the same name.
 * <p>
 * When call tracking is on ({@link TalcConfigure#isTalcEnable()}, fixed for the life of the
 * process), the manager is the one {@link TrackerManagerImpl}, created on first use. When tracking
 * is off, no {@code TrackerManagerImpl} is created: its tick timer runs on a non-daemon thread and
 * would keep the JVM alive merely because a housekeeping call (such as {@code timeout(handle)} on
 * every command timeout) reached it. An inert manager answers instead: it keeps nothing, finds
 * nothing and hands out trackers that do nothing while tracking is off.
 */
public final class TrackerFactory {

    private static volatile TrackerManager manager;

    private TrackerFactory() {
    }

    /**
     * Returns the tracker manager.
     *
     * @return the one tracker manager of the process, never null
     */
    public static TrackerManager getTrackerManager() {
        TrackerManager current = manager;
        if (current == null) {
            synchronized (TrackerFactory.class) {
                if (manager == null) {
                    manager = TalcConfigure.getInstance().isTalcEnable()
                            ? new TrackerManagerImpl() : new InertTrackerManager();
                }
                current = manager;
            }
        }
        return current;
    }

    /**
     * Returns the tracker bound to the current thread.
     *
     * @return the tracker, or null if none
     */
    public static Tracker getCurrentTracker() {
        return getTrackerManager().getCurrentTracker();
    }

    /**
     * Registers a tracker and binds it to the current thread.
     *
     * @param traceId trace id
     * @param spanId span id
     * @param tracker the tracker
     */
    public static void setCurrentTracker(String traceId, String spanId, Tracker tracker) {
        getTrackerManager().setCurrentTracker(traceId, spanId, tracker);
    }

    /**
     * Unbinds the tracker from the current thread.
     */
    public static void clearCurrentTracker() {
        getTrackerManager().clearCurrentTracker();
    }

    /**
     * Registers a tracker under its trace and span id.
     *
     * @param traceId trace id
     * @param spanId span id
     * @param tracker the tracker
     */
    public static void addTracker(String traceId, String spanId, Tracker tracker) {
        getTrackerManager().addTracker(traceId, spanId, tracker);
    }

    /**
     * Removes the tracker registered under a trace and span id.
     *
     * @param traceId trace id
     * @param spanId span id
     */
    public static void removeTracker(String traceId, String spanId) {
        getTrackerManager().removeTracker(traceId, spanId);
    }

    /**
     * Returns a finished client tracker to the pool.
     *
     * @param tracker the client tracker
     */
    public static void releaseCltTracker(Tracker tracker) {
        getTrackerManager().releaseCltTracker(tracker);
    }

    /**
     * Returns a finished server tracker to the pool.
     *
     * @param tracker the server tracker
     */
    public static void releaseSrvTracker(Tracker tracker) {
        getTrackerManager().releaseSrvTracker(tracker);
    }

    /**
     * The manager used while call tracking is off: no threads, no state. The trackers it creates
     * return at once from begin and end because tracking is off.
     */
    private static final class InertTrackerManager extends TrackerManager {

        @Override
        public Tracker createTracker(boolean isClient) {
            return isClient ? getClientTracker() : getServerTracker();
        }

        @Override
        public boolean enableTracker() {
            return false;
        }

        @Override
        public Tracker getCurrentTracker() {
            return null;
        }

        @Override
        public void setCurrentTracker(String traceId, String spanId, Tracker tracker) {
        }

        @Override
        public void clearCurrentTracker() {
        }

        @Override
        public void addTracker(String traceId, String spanId, Tracker tracker) {
        }

        @Override
        public Tracker getTracker(String traceId, String spanId) {
            return null;
        }

        @Override
        public void removeTracker(String traceId, String spanId) {
        }

        @Override
        public void addTrackerHandle(String traceId, String spanId, Character binder) {
        }

        @Override
        public void removeTrackerHandle(Character binderId) {
        }

        @Override
        public Tracker getServerTracker() {
            return new SrvTrackerImpl();
        }

        @Override
        public Tracker getServerTracker(boolean isAsync) {
            SrvTrackerImpl tracker = new SrvTrackerImpl();
            tracker.setAsync(isAsync);
            return tracker;
        }

        @Override
        public Tracker getClientTracker() {
            return new CltTrackerImpl();
        }

        @Override
        public Tracker getClientTracker(boolean isAsync) {
            CltTrackerImpl tracker = new CltTrackerImpl();
            tracker.setAsync(isAsync);
            return tracker;
        }

        @Override
        public void releaseSrvTracker(Tracker tracker) {
        }

        @Override
        public void releaseCltTracker(Tracker tracker) {
        }

        @Override
        public void timeout(String traceId, String spanId) {
        }

        @Override
        public void timeout(Character binderId) {
        }

        @Override
        public void stop() {
        }
    }
}
