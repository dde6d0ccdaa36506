package com.huawei.communicate.util.mrbtalc.api;

import com.huawei.communicate.impl.util.mrbtalc.api.AppPoint;
import com.huawei.communicate.impl.util.mrbtalc.api.TrackerContext;

/**
 * One tracked call (a span): begun when a request is sent or received, ended with its result.
 */
public interface Tracker {

    /**
     * Begins the span.
     *
     * @param context the trace context carried with the message
     * @param ep this application's end point
     * @param spanName protocol or span name, e.g. "mrb"
     * @param path request path
     * @param append additional information
     */
    void begin(TrackerContext context, AppPoint ep, String spanName, String path, String append);

    /**
     * Begins the span with a separate (encoded) URL.
     *
     * @param context the trace context carried with the message
     * @param ep this application's end point
     * @param spanName protocol or span name, e.g. "mrb"
     * @param path request path
     * @param url request URL
     * @param append additional information
     */
    void begin(TrackerContext context, AppPoint ep, String spanName, String path, String url, String append);

    /**
     * Ends the span.
     *
     * @param result true on success
     */
    void end(boolean result);

    /**
     * Ends the span with a result code.
     *
     * @param result true on success
     * @param resultCode the result code, e.g. an HTTP status
     */
    void end(boolean result, int resultCode);

    /**
     * Adds a key/value pair to the span's extra information.
     *
     * @param key the key
     * @param value the value (null is stored as "")
     */
    void appendExtInfo(String key, Object value);

    /**
     * Marks the call as coming from a browser, which is always sampled.
     */
    void setFromBrowser();

    /**
     * Counts one tick of the timeout clock down.
     *
     * @return the time left; below zero when expired
     */
    int tickTimeout();
}
