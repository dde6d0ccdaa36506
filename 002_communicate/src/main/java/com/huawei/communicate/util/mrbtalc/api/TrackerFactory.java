package com.huawei.communicate.util.mrbtalc.api;

import com.huawei.communicate.impl.util.mrbtalc.api.TrackerManager;
import com.huawei.communicate.impl.util.mrbtalc.impl.TrackerManagerImpl;

/**
 * Static entry to the process's one tracker manager. Each method hands the call to the manager
 * method of the same name.
 */
public final class TrackerFactory {

    private static final TrackerManager MANAGER = new TrackerManagerImpl();

    private TrackerFactory() {
    }

    /**
     * Returns the tracker manager.
     *
     * @return the one tracker manager of the process
     */
    public static TrackerManager getTrackerManager() {
        return MANAGER;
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
}
