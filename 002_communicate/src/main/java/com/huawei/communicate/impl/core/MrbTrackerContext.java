/*
 * Carries trace identifiers (trace, span, parent, sampling, business, timeout, solution version
 * and org) and ties them to trackers kept by the tracker manager from TrackerFactory. A context
 * can be copied, or turned into Java-serialized bytes with toByte and rebuilt with fromByte, both
 * of which return null on failure. beginTrackerContext finds or creates a tracker and begins it
 * with this context and an AppPoint describing the local process. endTrackerContext later ends the
 * tracker found by this context's trace and span IDs, or the current tracker if that lookup fails.
 * The handle methods pass a Character handle to the manager, alone or with these IDs.
 */
package com.huawei.communicate.impl.core;

import com.huawei.communicate.impl.util.mrbtalc.api.AppPoint;
import com.huawei.communicate.impl.util.mrbtalc.api.TrackerContext;
import com.huawei.communicate.util.mrbtalc.api.Tracker;
import com.huawei.communicate.util.mrbtalc.api.TrackerFactory;
import com.huawei.wrap.WrapUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom TrackerContext for mrb
 */
public class MrbTrackerContext extends TrackerContext {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(MrbTrackerContext.class);

    /**
     * Copies the eight trace fields from other; a null argument gives a context with none of them
     * set.
     */
    public MrbTrackerContext(MrbTrackerContext other) {
        if (other == null) {
            return;
        }
        
        this.setTraceID(other.getTraceID());
        this.setSpanID(other.getSpanID());
        this.setParentID(other.getParentID());
        this.setSampling(other.getSampling());
        this.setTraceBusiness(other.getTraceBusiness());
        this.setTraceTimeout(other.getTraceTimeout());
        
        this.setSolutionVersion(other.getSolutionVersion());
        this.setSolutionOrg(other.getSolutionOrg());
    }

    public MrbTrackerContext() {
    }

    public static void removeTrackerHandle(Character tHandle) {
        TrackerFactory.getTrackerManager().removeTrackerHandle(tHandle);
    }

    public static void timeout(Character tHandle) {
        TrackerFactory.getTrackerManager().timeout(tHandle);
    }

    /**
     * Any failure, such as unreadable bytes or an object of another class, returns null instead of
     * throwing; a null array also ends in null because the stream constructor throws.
     */
    public static MrbTrackerContext fromByte(byte[] objByte) {
        try {
            try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(objByte);
                    ObjectInput objectInput = new ObjectInputStream(byteArrayInputStream)) {
                return (MrbTrackerContext) objectInput.readObject();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes the manager's tracker for these IDs current; does nothing if either ID is null or the
     * manager has no tracker for them.
     */
    public void setCurrentTracker(String traceID, String spanID) {
        Tracker tracker = null;
        if ((traceID != null) && (spanID != null)) {
            tracker = TrackerFactory.getTrackerManager().getTracker(traceID, spanID);
        }
        if (tracker == null) {
            return;
        }
        TrackerFactory.setCurrentTracker(traceID, spanID, tracker);
    }

    public void clearCurrentTracker() {
        TrackerFactory.clearCurrentTracker();
    }

    public void beginTrackerContext(boolean isClient, String traceId, String spanId, String operationName,
            String requestURIPath) {
        // Lookup order is the current tracker first, then one found by traceId and spanId.
        Tracker tracker = TrackerFactory.getTrackerManager().getCurrentTracker();
        if (tracker == null && (traceId != null) && (spanId != null)) {
            tracker = TrackerFactory.getTrackerManager().getTracker(traceId, spanId);
        }

        // A client always gets a new tracker, even if one was found; a server gets one only when
        // both lookups fail.
        if (tracker == null || isClient) {
            tracker = TrackerFactory.getTrackerManager().createTracker(isClient);
            tracker.setFromBrowser();
        }

        AppPoint ap = new AppPoint();
        // System.getenv returns null when a variable is unset, so these names can be null.
        ap.setAppName(System.getenv("APP_NAME"));
        ap.setProcessName(System.getenv("PROCESS_INSTANCE_ID"));
        ap.setMessageIP(WrapUtil.getIRAddress());
        ap.setMessagePort(WrapUtil.getIRPort());

        tracker.begin(this, ap, "mrb", operationName, requestURIPath);
        logger.info("Begin {} Tracker: {} -> {}", isClient ? "CLIENT" : "SERVER",
                operationName, this.toString());
    }

    public void endTrackerContext(boolean success, int statusCode) {
        // Looking up by this context's own IDs first lets it end the right tracker even if the
        // current tracker has changed since begin.
        Tracker tracker = TrackerFactory.getTrackerManager().getTracker(this.getTraceID(),
                this.getSpanID());
        if (tracker == null) {
            tracker = TrackerFactory.getTrackerManager().getCurrentTracker();
        }

        // When both lookups fail, the error is logged and nothing is ended.
        if (tracker == null) {
            logger.error("getCurrentTracker and getTracker is null: {},{}", this.getTraceID(),
                    this.getSpanID());
            return;
        }
        tracker.end(success, statusCode);

        logger.info("End Tracker: {}", this.toString());
    }

    /**
     * Registers tHandle with the manager against this context's trace and span IDs.
     */
    public void addTrackerHandle(Character tHandle) {
        TrackerFactory.getTrackerManager().addTrackerHandle(this.getTraceID(),
                this.getSpanID(), tHandle);
    }

    public byte[] toByte() {
        try {
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    ObjectOutput objectOutput = new ObjectOutputStream(byteArrayOutputStream)) {
                objectOutput.writeObject(this);
                // The flush pushes buffered object data into the byte stream before its contents
                // are copied out.
                objectOutput.flush();
                byte[] objByte = byteArrayOutputStream.toByteArray();
                return objByte;
            }
        } catch (IOException e) {
            logger.error("write Object Exception. ");
            return null;
        }
    }

    @Override
    public String toString() {
        // Fields are joined by commas in the same order as the copy constructor, and null values
        // print as "null".
        StringBuffer sb = new StringBuffer();
        sb.append(this.getTraceID());
        sb.append(",");
        sb.append(this.getSpanID());
        sb.append(",");
        sb.append(this.getParentID());
        sb.append(",");
        sb.append(this.getSampling());
        sb.append(",");
        sb.append(this.getTraceBusiness());
        sb.append(",");
        sb.append(this.getTraceTimeout());
        sb.append(",");
        sb.append(this.getSolutionVersion());
        sb.append(",");
        sb.append(this.getSolutionOrg());
        return sb.toString();
    }
}
