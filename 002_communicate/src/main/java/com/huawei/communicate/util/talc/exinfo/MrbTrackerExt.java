/*
 * Moves tracing context between a plain string map and the calling thread's context object, which
 * is held in TalcMgr's thread local. It also records error details and the caller's location in
 * the current Tracker's extended info. Each context and error method checks TalcConfigure's enable
 * flag, either directly or through the overload it delegates to, and does nothing or returns null
 * when tracing is off. setCurrentContext fills the thread context that getCurrentContext later
 * reads back on the same thread, and clearCurrentContext empties and detaches it. Each
 * addErrorInfo2ExtInfo overload appends its values, then the thread name and caller frame through
 * appendLocationInfo.
 */
package com.huawei.communicate.util.talc.exinfo;

import com.huawei.communicate.impl.util.mrbtalc.impl.TalcMgr;
import com.huawei.communicate.impl.util.mrbtalc.impl.TalcThreadCtxExchange;
import com.huawei.communicate.util.mrbtalc.api.Tracker;
import com.huawei.communicate.util.mrbtalc.api.TrackerFactory;
import com.huawei.communicate.util.mrbtalc.config.TalcConfigure;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MrbTrackerExt {
    
    /**
     * These header keys name both the entries setCurrentContext reads and the entries
     * getCurrentContext writes, so a map from one can be passed straight to the other.
     */
    public static final String TRACE_ID                = "x-trace-id";

    public static final String SPAN_ID                 = "x-span-id";

    public static final String PARENT_ID               = "x-parent-id";

    public static final String SOLUTION_VERSION        = "x-solution-version";

    public static final String SOLUTION_ORG            = "x-solution-org";

    /**
     * The JVM initializes this holder class once, on its first access inside getInstance, so the
     * single instance is created only when first requested.
     */
    private static class MrbTrackerExtSingletonHolder {
        
        private static final MrbTrackerExt instance = new MrbTrackerExt();
    }

    public static final MrbTrackerExt getInstance() {
        return MrbTrackerExtSingletonHolder.instance;
    }

    private static final Logger logger = LoggerFactory.getLogger(MrbTrackerExt.class);

    /**
     * The contexts map must not be null, because get is called on it directly; a missing key reads
     * as null and is then checked like an empty value.
     */
    public void setCurrentContext(Map<String, String> contexts) {       
        if (!TalcConfigure.getInstance().isTalcEnable()) {
            return;
        }
        TalcThreadCtxExchange ctxExchange = TalcMgr.getInstance().getThreadLocal().get();
        if (ctxExchange == null) {
            logger.info("get thread context faild");
            return;
        }
        // The reset runs before validation, so it still happens when the map is rejected below.
        ctxExchange.set2InitStatus();

        String traceID = contexts.get(TRACE_ID);
        String spanID = contexts.get(SPAN_ID);
        String parentID = contexts.get(PARENT_ID);
        String solutionVersion = contexts.get(SOLUTION_VERSION);
        String solutionOrg = contexts.get(SOLUTION_ORG);

        // The map is rejected only when the trace/span pair is incomplete and both solution fields
        // are empty too. For example, traceID "t1", an empty spanID and solutionOrg "o1" is
        // accepted, and the empty spanID is stored.
        if (((traceID == null || traceID.isEmpty()) || (spanID == null || spanID.isEmpty()))
                && (solutionVersion == null || solutionVersion.isEmpty())
                && (solutionOrg == null || solutionOrg.isEmpty())) {
            logger.error("traceID or spanID is null or empty");
            return;
        }

        logger.info("current thread context: traceID={}, spanID={}, parentID={}(changeTo={}), solutionVersion={}, solutionOrg={}",
                traceID, spanID, parentID, spanID, solutionVersion, solutionOrg);
        ctxExchange.setTraceID(traceID);
        ctxExchange.setSpanID(spanID);
        // The incoming spanID is stored as this thread's parent ID, so the caller's span becomes
        // the parent; the incoming parentID is only logged.
        ctxExchange.setParentID(spanID);
        ctxExchange.setSolutionVersion(solutionVersion);
        ctxExchange.setSolutionOrg(solutionOrg);
    }

    /**
     * Returns null when tracing is off, when the thread has no context, when it is in init status,
     * or when the same emptiness rule as setCurrentContext fails. Otherwise it builds a new map
     * with all five keys on each call, and any of the values may be null.
     */
    public Map<String, String> getCurrentContext() {
        if (!TalcConfigure.getInstance().isTalcEnable()) {
            return null;
        }
        TalcThreadCtxExchange ctxExchange = TalcMgr.getInstance().getThreadLocal().get();
        if (ctxExchange == null) {
            return null;
        }
        if (ctxExchange.isInitStatus()) {
            return null;
        }
        String traceID = ctxExchange.getTraceID();
        String spanID = ctxExchange.getSpanID();
        String parentID = ctxExchange.getParentID();
        String solutionVersion = ctxExchange.getSolutionVersion();
        String solutionOrg = ctxExchange.getSolutionOrg();

        if (((traceID == null || traceID.isEmpty()) || (spanID == null || spanID.isEmpty()))
                && (solutionVersion == null || solutionVersion.isEmpty())
                && (solutionOrg == null || solutionOrg.isEmpty())) {
            return null;
        }
        Map<String, String> contexts = new HashMap<String, String>(3);
        contexts.put(TRACE_ID, traceID);
        contexts.put(SPAN_ID, spanID);
        contexts.put(PARENT_ID, parentID);
        contexts.put(SOLUTION_VERSION, solutionVersion);
        contexts.put(SOLUTION_ORG, solutionOrg);
        return contexts;
    }

    /**
     * The log line is written before the null check, so it also appears when the thread has no
     * context.
     */
    public void clearCurrentContext() {
        if (!TalcConfigure.getInstance().isTalcEnable()) {
            return;
        }
        logger.info("clean thread context");
        TalcThreadCtxExchange ctxExchange = TalcMgr.getInstance().getThreadLocal().get();
        if (ctxExchange == null) {
            return;
        }
        ctxExchange.clean();
        // Removing the thread-local entry after clean keeps a reused thread from carrying this
        // context into later work.
        TalcMgr.getInstance().getThreadLocal().remove();
    }

    /**
     * Appends the enum constant itself, not its int code, under the status key. With no current
     * tracker, nothing is appended and only an error is logged.
     */
    public void addErrorInfo2ExtInfo(OpsStatus opsStatus) {
        if (!TalcConfigure.getInstance().isTalcEnable()) {
            return;
        }
        Tracker currentTracker = TrackerFactory.getCurrentTracker();
        if (currentTracker != null) {
            currentTracker.appendExtInfo(ExtInfoConstant.OPS_STATUS, opsStatus);
            appendLocationInfo(currentTracker);
        } else {
            logger.error("currentTracker is null");
        }
    }

    public void addErrorInfo2ExtInfo(String errorCode, String errorCodeDesc) {
        if (!TalcConfigure.getInstance().isTalcEnable()) {
            return;
        }
        Tracker currentTracker = TrackerFactory.getCurrentTracker();
        if (currentTracker != null) {
            currentTracker.appendExtInfo(ExtInfoConstant.ERROR_CODE, errorCode);
            currentTracker.appendExtInfo(ExtInfoConstant.ERROR_DESC, errorCodeDesc);
            appendLocationInfo(currentTracker);
        } else {
            logger.error("currentTracker is null");
        }
    }

    /**
     * Appends the status, code and description in that order, then the location entries.
     */
    public void addErrorInfo2ExtInfo(OpsStatus opsStatus, String errorCode, String errorCodeDesc) {
        if (!TalcConfigure.getInstance().isTalcEnable()) {
            return;
        }
        Tracker currentTracker = TrackerFactory.getCurrentTracker();
        if (currentTracker != null) {
            currentTracker.appendExtInfo(ExtInfoConstant.OPS_STATUS, opsStatus);
            currentTracker.appendExtInfo(ExtInfoConstant.ERROR_CODE, errorCode);
            currentTracker.appendExtInfo(ExtInfoConstant.ERROR_DESC, errorCodeDesc);
            appendLocationInfo(currentTracker);
        } else {
            logger.error("currentTracker is null");
        }
    }

    /**
     * Converts the code by string concatenation, so 404 becomes "404". The enable check and
     * tracker lookup then happen in the String overload.
     */
    public void addErrorInfo2ExtInfo(int errorCode, String errorCodeDesc) {
        addErrorInfo2ExtInfo(errorCode + "", errorCodeDesc);
    }

    public void addErrorInfo2ExtInfo(OpsStatus opsStatus, int errorCode, String errorCodeDesc) {
        addErrorInfo2ExtInfo(opsStatus, errorCode + "", errorCodeDesc);
    }

    private void appendLocationInfo(Tracker tracker) {
        if (tracker == null) {
            return;
        }

        // The thread name is appended even when no caller frame is found below.
        Thread currentThread = Thread.currentThread();
        String threadName = currentThread.getName();
        tracker.appendExtInfo(ExtInfoConstant.THREAD_NAME, threadName);

        // Scan from the outermost frame to find the frame that called into this class
        StackTraceElement stackElements[] = currentThread.getStackTrace();
        int idx = -1;
        // Scanning from the outermost frame inward stops at the outermost frame of this class, so
        // stackElements[idx] is the frame just outside it, which is the external caller. For
        // example, with frames [getStackTrace, appendLocationInfo,
        // addErrorInfo2ExtInfo(String,String), addErrorInfo2ExtInfo(int,String), Caller.run,
        // main], the match is at index 3, idx becomes 4, and Caller.run is recorded even through
        // two overload layers.
        for (idx = stackElements.length; idx > 0; --idx) {
            String className = stackElements[idx - 1].getClassName();
            if (className.equals(MrbTrackerExt.class.getName())) {
                // When the outermost frame itself belongs to this class, no outer frame exists, so
                // idx drops to that frame's own index and that frame is recorded.
                if (idx == stackElements.length) {
                    --idx;
                }
                break;
            }
        }
        // idx ends at 0 when no frame matches, and then only the thread name has been added.
        if (idx > 0 && idx < stackElements.length) {
            StackTraceElement stackElement = stackElements[idx];
            String methodName = stackElement.getMethodName();
            String className = stackElement.getClassName();
            int lineNum = stackElement.getLineNumber();
            tracker.appendExtInfo(ExtInfoConstant.CLASS_NAME, className);
            // The line number is appended as an int; StackTraceElement gives a negative value when
            // line information is unavailable.
            tracker.appendExtInfo(ExtInfoConstant.LINE_NUM, lineNum);
            tracker.appendExtInfo(ExtInfoConstant.METHOD_NAME, methodName);
        }
    }
}
