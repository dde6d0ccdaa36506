package com.huawei.communicate.util.mrbtalc.impl;

import com.huawei.communicate.impl.util.mrbtalc.impl.SpanTalDataUtil;
import com.huawei.communicate.util.mrbtalc.bean.BinaryAnnotation;
import com.huawei.communicate.util.mrbtalc.bean.TalcData;

import java.util.List;

/**
 * The data of one span while it is tracked, on the client or the server side.
 * <p>
 * Equality is identity: on loopback a client span and a server span share trace and span id, and
 * both must be kept when spans are collected in a set.
 */
public class SpanData {

    /**
     * Trace id.
     */
    public String traceId;

    /**
     * Span id.
     */
    public String id;

    /**
     * True for a client span, false for a server span.
     */
    public boolean isClientFlag;

    private boolean async;

    private String parentId;

    private String name;

    private String ip;

    private int port;

    private short type;

    private String append;

    private String env;

    private String stage;

    private String business;

    private String path;

    private long seqno;

    private long begin;

    private long end;

    private boolean result;

    private int resultCode;

    private List<BinaryAnnotation> extinfo;

    /**
     * Creates an empty span.
     *
     * @param isClient true for a client span, false for a server span
     */
    public SpanData(boolean isClient) {
        this.isClientFlag = isClient;
    }

    /**
     * Tells whether the call is asynchronous.
     *
     * @return true if asynchronous
     */
    public boolean isAsync() {
        return async;
    }

    /**
     * Marks the call as asynchronous or not.
     *
     * @param async true if asynchronous
     */
    public void setAsync(boolean async) {
        this.async = async;
    }

    /**
     * Returns the trace id.
     *
     * @return the trace id
     */
    public String getTraceId() {
        return traceId;
    }

    /**
     * Sets the trace id.
     *
     * @param traceId the trace id
     */
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * Returns the span id.
     *
     * @return the span id
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the span id.
     *
     * @param id the span id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the parent span id ("0" for a root span).
     *
     * @return the parentId
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * Sets the parent span id ("0" for a root span).
     *
     * @param parentId the parentId
     */
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Returns the span name (app:process:uri).
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the span name (app:process:uri).
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the IP address of this end point.
     *
     * @return the ip
     */
    public String getIp() {
        return ip;
    }

    /**
     * Sets the IP address of this end point.
     *
     * @param ip the ip
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Returns the port of this end point.
     *
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the port of this end point.
     *
     * @param port the port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns the protocol type of the call.
     *
     * @return the type
     */
    public short getType() {
        return type;
    }

    /**
     * Sets the protocol type of the call.
     *
     * @param type the type
     */
    public void setType(short type) {
        this.type = type;
    }

    /**
     * Returns the additional information given at begin.
     *
     * @return the append
     */
    public String getAppend() {
        return append;
    }

    /**
     * Sets the additional information given at begin.
     *
     * @param append the append
     */
    public void setAppend(String append) {
        this.append = append;
    }

    /**
     * Returns the environment name.
     *
     * @return the env
     */
    public String getEnv() {
        return env;
    }

    /**
     * Sets the environment name.
     *
     * @param env the env
     */
    public void setEnv(String env) {
        this.env = env;
    }

    /**
     * Returns the stage name.
     *
     * @return the stage
     */
    public String getStage() {
        return stage;
    }

    /**
     * Sets the stage name.
     *
     * @param stage the stage
     */
    public void setStage(String stage) {
        this.stage = stage;
    }

    /**
     * Returns the business information of the trace.
     *
     * @return the business
     */
    public String getBusiness() {
        return business;
    }

    /**
     * Sets the business information of the trace.
     *
     * @param business the business
     */
    public void setBusiness(String business) {
        this.business = business;
    }

    /**
     * Returns the request URL or path.
     *
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the request URL or path.
     *
     * @param path the path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the sequence number (System.nanoTime at begin).
     *
     * @return the seqno
     */
    public long getSeqno() {
        return seqno;
    }

    /**
     * Sets the sequence number (System.nanoTime at begin).
     *
     * @param seqno the seqno
     */
    public void setSeqno(long seqno) {
        this.seqno = seqno;
    }

    /**
     * Returns the begin time in milliseconds since the epoch.
     *
     * @return the begin
     */
    public long getBegin() {
        return begin;
    }

    /**
     * Sets the begin time in milliseconds since the epoch.
     *
     * @param begin the begin
     */
    public void setBegin(long begin) {
        this.begin = begin;
    }

    /**
     * Returns the end time in milliseconds since the epoch.
     *
     * @return the end
     */
    public long getEnd() {
        return end;
    }

    /**
     * Sets the end time in milliseconds since the epoch.
     *
     * @param end the end
     */
    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * Tells whether the call succeeded.
     *
     * @return true on success
     */
    public boolean getResult() {
        return result;
    }

    /**
     * Sets whether the call succeeded.
     *
     * @param result true on success
     */
    public void setResult(boolean result) {
        this.result = result;
    }

    /**
     * Returns the result code of the call.
     *
     * @return the resultCode
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * Sets the result code of the call.
     *
     * @param resultCode the resultCode
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Returns the extra information, or null.
     *
     * @return the extinfo
     */
    public List<BinaryAnnotation> getExtinfo() {
        return extinfo;
    }

    /**
     * Sets the extra information, or null.
     *
     * @param extinfo the extinfo
     */
    public void setExtinfo(List<BinaryAnnotation> extinfo) {
        this.extinfo = extinfo;
    }

    /**
     * Converts the span to the form in which it is saved.
     *
     * @return the saved form
     */
    public TalcData toTalcData() {
        return SpanTalDataUtil.toTalcData(this);
    }
}
