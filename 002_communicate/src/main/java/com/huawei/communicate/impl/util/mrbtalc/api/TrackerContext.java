package com.huawei.communicate.impl.util.mrbtalc.api;

import java.io.Serializable;

/**
 * 功能简述:Tracker上下文数据
 *
 */
public class TrackerContext implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * traceID的消息头名
     */
    public static final String TRACE_ID = "x-trace-id";

    /**
     * spanID的消息头名
     */
    public static final String SPAN_ID = "x-span-id";

    /**
     * parentID的消息头名
     */
    public static final String PARENT_ID = "x-parent-id";

    /**
     * 采样标识的消息头名
     */
    public static final String IS_SAMPLING = "x-sampling";

    /**
     * 业务数据的消息头名
     */
    public static final String TRACE_BUSINESS = "x-trace-business";

    /**
     * 解决方案版本的消息头名
     */
    public static final String SOLUTION_VERSION = "x-solution-version";

    /**
     * 解决方案组织的消息头名
     */
    public static final String SOLUTION_ORG = "x-solution-org";

    /**
     * 业务ID的消息头名
     */
    public static final String TRACE_BIZID = "x-trace-bizid";

    /**
     * 默认的超时时间，时间是秒
     */
    public static final int DEFAULT_TRACE_TIMEOUT = 1800;

    private String traceID = null;

    private String spanID = "0";

    private String parentID = "0";

    private boolean sampling = false;

    private String traceBusiness = "";

    private String solutionVersion = "";

    private String solutionOrg = "";

    private String traceBizID = "";

    private int traceTimeout = DEFAULT_TRACE_TIMEOUT;

    /**
     * 功能描述: 获取采样状态
     *
     * @return true表示需要采样，false表示不需要采样
     */
    public boolean getSampling() {
        return sampling;
    }

    /**
     * 功能描述: 设置会话的traceID
     *
     * @param traceID
     */
    public void setTraceID(String traceID) {
        this.traceID = traceID;
    }

    /**
     * 功能描述: 设置会话的spanID
     *
     * @param spanID
     */
    public void setSpanID(String spanID) {
        this.spanID = spanID;
    }

    /**
     * 功能描述: 设置会话的parentID
     *
     * @param parentID
     */
    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    /**
     * 功能描述: 设置采样状态
     *
     * @param sampling
     */
    public void setSampling(boolean sampling) {
        this.sampling = sampling;
    }

    /**
     * 功能描述:设置业务数据
     *
     * @param traceBusiness
     */
    public void setTraceBusiness(String traceBusiness) {
        this.traceBusiness = traceBusiness;
    }

    /**
     * 功能描述:设置解决方案版本
     *
     * @param solutionVersion
     */
    public void setSolutionVersion(String solutionVersion) {
        this.solutionVersion = solutionVersion;
    }

    /**
     * 功能描述: 设置解决方案组织
     *
     * @param solutionOrg
     */
    public void setSolutionOrg(String solutionOrg) {
        this.solutionOrg = solutionOrg;
    }

    /**
     * 功能描述: 设置业务ID
     *
     * @param traceBizID
     */
    public void setTraceBizID(String traceBizID) {
        this.traceBizID = traceBizID;
    }

    /**
     * 功能描述: 设置Talc的超时时间
     *
     * @param traceTimeout
     */
    public void setTraceTimeout(int traceTimeout) {
        this.traceTimeout = traceTimeout;
    }

    /**
     * 功能描述: 获取会话的traceID
     *
     * @return traceID会话的traceID
     */
    public String getTraceID() {
        return traceID;
    }

    /**
     * 功能描述: 获取会话的spanID
     *
     * @return spanID会话的spanID
     */
    public String getSpanID() {
        return spanID;
    }

    /**
     * 功能描述: 获取会话的parentID
     *
     * @return parentID会话的parentID
     */
    public String getParentID() {
        return parentID;
    }

    /**
     * 功能描述:获取业务参数
     *
     * @return 返回会话的业务参数
     */
    public String getTraceBusiness() {
        return traceBusiness;
    }

    /**
     * 功能描述: 获取解决方案版本
     *
     * @return 返回解决方案版本
     */
    public String getSolutionVersion() {
        return solutionVersion;
    }

    /**
     * 功能描述: 获取解决方案的组织
     *
     * @return 返回解决方案的组织
     */
    public String getSolutionOrg() {
        return solutionOrg;
    }

    /**
     * 功能描述: 获取业务ID
     *
     * @return 业务ID
     */
    public String getTraceBizID() {
        return traceBizID;
    }

    /**
     * 功能描述: 获取TRACE的超时时间
     *
     * @return 超时时间
     */
    public int getTraceTimeout() {
        return traceTimeout;
    }

}
