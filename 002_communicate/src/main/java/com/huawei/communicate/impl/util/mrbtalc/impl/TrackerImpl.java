/*
 * Holds the state of one request's span and the helpers that subclasses use to build it: the span
 * data, the sampling and async flags, a copy of the trace context and a timeout that counts down.
 * isSampling makes the recording decision: the browser flag wins, then a root span is judged by
 * TalcMgr, and otherwise the inherited sampling bit is combined with the URI filter. appendExtInfo
 * writes only after a true decision and while span data exists. clean and cleanContext reset the
 * span flags and the context separately.
 */
package com.huawei.communicate.impl.util.mrbtalc.impl;

import com.huawei.communicate.impl.util.mrbtalc.api.TrackerContext;
import com.huawei.communicate.util.mrbtalc.api.Tracker;
import com.huawei.communicate.util.mrbtalc.bean.BinaryAnnotation;
import com.huawei.communicate.util.mrbtalc.impl.SpanData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The abstract class of trackerImpl, define some static protocol type..
 * 
 * @see com.huawei.communicate.util.mrbtalc.api.Tracker
 */
public abstract class TrackerImpl implements Tracker
{
    /**
     * Starting value of this tracker's countdown; it is separate from the default timeout held
     * inside the context object.
     */
    protected static final int DEFALUT_TIMEOUT = 60;
    
    /**
     * Step that each tickTimeout call subtracts; from the default 60, four ticks give 45, 30, 15
     * and then 0.
     */
    protected static final int TRACKER_INTERVAL = 15;
    
    protected SpanData tData = null;
    
    protected String slaName = "";
    
    protected boolean isSample = false;
    
    protected boolean isAsync = false;
    
    protected boolean browserFlag = false;
    
    protected TalcThreadCtxExchange ctxExchange = new TalcThreadCtxExchange();
    
    /**
     * Reused by every getName call, so each returned String is a snapshot of the buffer at that
     * moment.
     */
    protected StringBuffer nameHelper = new StringBuffer(64);
    
    protected int traceTimeout = DEFALUT_TIMEOUT;
    
    protected boolean isRootSpan()
    {
        // A span counts as root when the context's trace ID is null, empty or "0", meaning no
        // upstream trace was adopted.
        return ctxExchange.isInitStatus();
    }
    
    /**
     * Get the name of the appName,processName and URI.
     * 
     * @param appName indicate the name of the app
     * @param processName indicate the name of the processname
     * @param uri indicate the request of the uri.
     * @return The name of the appName,processName and URI.
     */
    protected String getName(String appName, String processName, String uri)
    {
        // 复用同一个buffer拼接名称
        nameHelper.delete(0, nameHelper.length());
        // For example ("app", "proc", "/a") gives "app:proc:/a"; a null part is appended by
        // StringBuffer as the text "null".
        nameHelper.append(appName).append(':').append(processName).append(':').append(uri);
        return nameHelper.toString();
    }
    
    /**
     * Set an asysFlag, to identify is async request.
     * 
     * @param isAsyncFlag is the async flag.
     */
    public void setAsync(boolean isAsyncFlag)
    {
        isAsync = isAsyncFlag;
    }
    
    /**
     * Check is the tracker context is empty.
     * 
     * @param tCont tracker context
     * @api private
     * @return Is the tracker context is empty
     */
    protected boolean isContextNull(TrackerContext tCont)
    {
        // Only the trace ID is checked; null or "" count as empty, but unlike isInitStatus the
        // value "0" does not.
        return tCont.getTraceID() == null || tCont.getTraceID().isEmpty();
    }
    
    /**
     * set the ext info.
     * 
     * @param key key of the ext info
     * @param value value of the ext info
     */
    @Override
    public void appendExtInfo(String key, Object value)
    {
        // When the span is unsampled or its data has been cleared, the annotation is silently
        // dropped.
        if (!isSample || tData == null)
        {
            return;
        }
        // The list is created lazily, on the first annotation for this span.
        if (tData.getExtinfo() == null)
        {
            List<BinaryAnnotation> extInfo = new ArrayList<>();
            tData.setExtinfo(extInfo);
        }
        BinaryAnnotation anno = new BinaryAnnotation();
        anno.setKey(key);
        
        // null值转换为空字符串
        String tmp = null == value ? "" : value.toString();
        anno.setValue(tmp);
        anno.setAnnotationType("STRING");
        tData.getExtinfo().add(anno);
        
        return;
    }
    
    /**
     * Get the protocol type.
     * 
     * @param proto indicate the request of the protocol.
     * @return The protocol type
     */
    protected short getProtocolType(String proto)
    {
        // Matching ignores case, so "HTTPS" maps to HTTP_TYPE, and any unmatched name falls
        // through to UNKOWN (0); a null proto throws NullPointerException inside toLowerCase.
        if ("http".equals(getLowerCaseProto(proto))
            || "https".equals(getLowerCaseProto(proto)))
        {
            return ProtocolType.HTTP_TYPE;
        }
        else if ("redis".equals(getLowerCaseProto(proto)))
        {
            return ProtocolType.REDIS_TYPE;
        }
        else if ("mysql".equals(getLowerCaseProto(proto)))
        {
            return ProtocolType.MYSQL_TYPE;
        }
        else if ("jdbc".equals(getLowerCaseProto(proto)))
        {
            return ProtocolType.JDBC_TYPE;
        }
        else if ("tcp".equals(getLowerCaseProto(proto)))
        {
            return ProtocolType.TCP_TYPE;
        }
        else if ("rpc".equals(getLowerCaseProto(proto)))
        {
            return ProtocolType.RPC_TYPE;
        }
        else if ("postgres".equals(getLowerCaseProto(proto)))
        {
            return ProtocolType.POSTGRES_TYPE;
        }
        else if ("gaussdb".equals(getLowerCaseProto(proto)))
        {
            return ProtocolType.GAUSSDB_TYPE;
        }
        else if ("mrb".equals(getLowerCaseProto(proto)))
        {
            return ProtocolType.MRB_TYPE;
        }
        else if ("dev".equals(getLowerCaseProto(proto)))
        {
            return ProtocolType.DEV_TYPE;
        }
        
        return ProtocolType.UNKOWN;
    }
    
    private String getLowerCaseProto(String proto)
    {
        // Locale.ROOT keeps the lower-casing independent of the JVM's default locale.
        return proto.toLowerCase(Locale.ROOT);
    }
    
    protected void setBusiness(TrackerContext context)
    {
        // 解码业务信息放入到span中
        String cbusiness = context.getTraceBusiness();
        
        // When the incoming business value is null, the context keeps its previous traceBusiness.
        if (null != cbusiness)
        {
            // 以/rest/mrb开头的业务信息不进行解码
            String business = "";
            // indexOf(...) != 0 means the value does not start with the prefix; values that do
            // start with it skip decoding, so the context receives "".
            if (cbusiness.indexOf("/rest/mrb") != 0)
            {
                try
                {
                    business = URLDecoder.decode(context.getTraceBusiness(), "UTF-8");
                }
                catch (UnsupportedEncodingException | IllegalArgumentException e)
                {
                    // Malformed percent escapes raise IllegalArgumentException; the value falls
                    // back to "" instead of failing the request.
                    business = "";
                }
            }
            
            ctxExchange.setTraceBusiness(business);
        }
    }
    
    protected boolean isSampling(String uri, String appName)
    {
        // 如果是浏览器请求，则必须采样
        if (browserFlag)
        {
            // Browser requests are always sampled, even when the URI filter would exclude them.
            isSample = true;
            return true;
        }
        
        if (isRootSpan())
        {
            // A root span needs both the URI filter and TalcMgr's sampling decision, while a child
            // span inherits the upstream sampling bit and is still subject to the URI filter.
            isSample = TalcMgr.getInstance().isGenerateSpan(uri) && TalcMgr.getInstance().isSample(appName, uri);
        }
        else
        {
            isSample = ctxExchange.getSampling() && TalcMgr.getInstance().isGenerateSpan(uri);
        }
        
        return isSample;
    }
    
    @Override
    public void setFromBrowser()
    {
        // 标记为浏览器请求，begin时必定采样
        browserFlag = true;
    }
    
    protected void cleanContext()
    {
        ctxExchange.clean();
    }
    
    protected void clean()
    {
        // Resets only the per-span fields; ctxExchange and traceTimeout are left as they are, so
        // call cleanContext separately to reset the context.
        if (tData != null)
        {
            tData = null;
        }
        isAsync = false;
        isSample = false;
        browserFlag = false;
    }
    
    protected void setTraceTimeout(int traceTimeout)
    {
        this.traceTimeout = traceTimeout;
    }
    
    @Override
    public int tickTimeout()
    {
        
        // The value can go below zero, and the caller decides what a non-positive remainder means.
        this.traceTimeout = -TRACKER_INTERVAL + traceTimeout;
        return this.traceTimeout;
    }
    
    @SuppressWarnings("PMD")
    protected static class ProtocolType
    {
        /**
         * Codes returned by getProtocolType; 0 is reserved for an unrecognised protocol.
         */
        public static final int HTTP_TYPE = 0x1;
        
        public static final int REDIS_TYPE = 0x2;
        
        public static final int MYSQL_TYPE = 0x3;
        
        public static final int JDBC_TYPE = 0x4;
        
        public static final int TCP_TYPE = 0x5;
        
        public static final int RPC_TYPE = 0x6;
        
        public static final int POSTGRES_TYPE = 0x7;
        
        public static final int GAUSSDB_TYPE = 0x8;
        
        public static final int MRB_TYPE = 0x9;
        
        public static final int DEV_TYPE = 0xA;
        
        public static final int UNKOWN = 0x0;
        
        public ProtocolType()
        {
        }
    }
}
