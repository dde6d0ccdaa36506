/*
 * Records a server-side span for one incoming request. begin copies the caller's trace context
 * into the shared ctxExchange and checks sampling. It then fills a SpanData with IDs, name,
 * address, start time and protocol type, and registers this tracker with TrackerFactory under its
 * trace and span IDs. end stamps the finish time and outcome, hands the span to TalcMgr for
 * batched saving, unregisters it and returns the tracker to TrackerFactory. begin must run before
 * end on the same instance, and both do nothing while tracing is disabled in TalcConfigure.
 */
package com.huawei.communicate.impl.util.mrbtalc.impl;

import com.huawei.communicate.impl.util.mrbtalc.api.AppPoint;
import com.huawei.communicate.impl.util.mrbtalc.api.TrackerContext;
import com.huawei.communicate.util.mrbtalc.api.TrackerFactory;
import com.huawei.communicate.util.mrbtalc.config.TalcConfigure;
import com.huawei.communicate.util.mrbtalc.impl.SpanData;
import com.huawei.communicate.util.mrbtalc.save.IDFactory;

public final class SrvTrackerImpl extends TrackerImpl
{
    public SrvTrackerImpl()
    {
        super();
    }
    
    @Override
    public void begin(TrackerContext context, AppPoint ep, String protocol, String uri, String append)
    {
        // Without a separately encoded form, the raw URI serves both for the span name and as the
        // stored path.
        String uriEncode = uri;
        begin(context, ep, protocol, uri, uriEncode, append);
    }
    
    @Override
    public void begin(TrackerContext context, AppPoint ep, String protocol, String uri, String uriEncode, String append)
    {
        if (!TalcConfigure.getInstance().isTalcEnable())
        {
            return;
        }
        if (null == context)
        {
            // 没有上下文时不创建span
            isSample = false;
            return;
        }
        // An empty incoming context resets ctxExchange to its initial state and keeps only the
        // timeout; otherwise the trace, parent and span IDs and the sampling flag are carried over
        // so this span joins the caller's trace.
        if (isContextNull(context))
        {
            ctxExchange.set2InitStatus();
            setTraceTimeout(context.getTraceTimeout());
        }
        else
        {
            ctxExchange.setTraceID(context.getTraceID());
            ctxExchange.setParentID(context.getParentID());
            ctxExchange.setSpanID(context.getSpanID());
            ctxExchange.setSampling(context.getSampling());
            setTraceTimeout(context.getTraceTimeout());
        }
        
        // 解决方案信息带下去.
        ctxExchange.setSolutionVersion(context.getSolutionVersion());
        ctxExchange.setSolutionOrg(context.getSolutionOrg());
        ctxExchange.setTraceBizID(context.getTraceBizID());
        
        // A request that fails the sampling check stops here, before any span is built or
        // registered.
        if (!isSampling(uri, ep.getAppName()))
        {
            return;
        }
        setBusiness(context);
        if (null == tData)
        {
            tData = new SpanData(false);
        }
        tData.setAsync(isAsync);
        // A root span starts a new trace: one generated ID becomes both the trace ID and the span
        // ID, and parent "0" marks that it has no parent.
        if (isRootSpan())
        {
            String rootSpanId = IDFactory.generateTraceID();
            tData.setTraceId(rootSpanId);
            tData.setId(rootSpanId);
            tData.setParentId("0");
        }
        else
        {
            tData.setTraceId(ctxExchange.getTraceID());
            tData.setParentId(ctxExchange.getParentID());
            tData.setId(ctxExchange.getSpanID());
        }
        
        tData.setBusiness(ctxExchange.getTraceBusiness());
        // seqno comes from the monotonic nanosecond clock, separate from the millisecond
        // wall-clock begin and end times.
        tData.setSeqno(System.nanoTime());
        tData.setName(getName(ep.getAppName(), ep.getProcessName(), uri));
        
        // 优先使用RUNNING_SERVER_IP环境变量作为ip，
        // 如果该环境变量未配置，则使用MessageIp。
        String sIP = System.getenv("RUNNING_SERVER_IP");
        if (sIP != null && !sIP.isEmpty())
        {
            tData.setIp(sIP);
        }
        else
        {
            tData.setIp(ep.getMessageIP());
        }
        
        // 优先使用RUNNING_SERVER_PORT环境变量作为端口，
        // 如果该环境变量未配置，则使用MessagePort。
        String sPort = System.getenv("RUNNING_SERVER_PORT");
        if (sPort != null && !sPort.isEmpty())
        {
            // The variable must hold a decimal integer such as 8080; parseInt rejects anything
            // else with a NumberFormatException.
            tData.setPort(Integer.parseInt(sPort));
        }
        else
        {
            // 使用消息的端口
            tData.setPort(ep.getMessagePort());
        }
        
        // start时间，毫秒级
        tData.setBegin(System.currentTimeMillis());
        tData.setType(getProtocolType(protocol));
        tData.setAppend(append);
        tData.setPath(uriEncode);
        
        // 设置环境信息
        setEnvName();
        
        setStageName();
        // Registration lets other code find this tracker by trace and span ID until end removes
        // it.
        TrackerFactory.addTracker(tData.getTraceId(), tData.getId(), this);
    }
    
    /**
     * Set the environment's name.
     */
    private void setEnvName()
    {
        String envName = TalcConfigure.getInstance().getEnvName();
        if (null != envName && !envName.isEmpty())
        {
            tData.setEnv(envName);
        }
    }
    
    /**
     * set micro Stage
     */
    private void setStageName()
    {
        String stage = TalcConfigure.getInstance().getStageName();
        if (null != stage && !stage.isEmpty())
        {
            tData.setStage(stage);
        }
    }
    
    @Override
    public void end(boolean success)
    {
        // The plain form reports error code 0.
        end(success, 0);
    }
    
    @Override
    public void end(boolean success, int errorCode)
    {
        if (!TalcConfigure.getInstance().isTalcEnable())
        {
            return;
        }
        // An unsampled tracker saves nothing; it is only cleaned and returned to the factory.
        if (!isSample)
        {
            clean();
            TrackerFactory.releaseSrvTracker(this);
            return;
        }
        
        if (tData != null)
        {
            tData.setEnd(System.currentTimeMillis());
            tData.setResult(success);
            tData.setResultCode(errorCode);
            // The span is queued before the ID check, so a span lacking either ID is still queued
            // but is not removed from TrackerFactory.
            TalcMgr.getInstance().saveSpan(tData);
            
            if (null == tData.getId() || tData.getId().isEmpty() || null == tData.getTraceId()
                || tData.getTraceId().isEmpty())
            {
                return;
            }
            
            TrackerFactory.removeTracker(tData.getTraceId(), tData.getId());
        }
        
        cleanContext();
        clean();
        TrackerFactory.releaseSrvTracker(this);
    }
}
