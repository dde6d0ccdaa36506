/*
 * Client-side span tracker. begin fills the inherited exchange state either from the incoming
 * context or, when the context has no trace data, from the thread-local exchange in TalcMgr. It
 * then decides sampling, builds a SpanData with IDs, host, timing and environment tags, and
 * registers the tracker in TrackerFactory. Finally it writes the span identity back into the
 * context. end stamps the end time and result, saves the span through TalcMgr, unregisters the
 * tracker, cleans state, returns the tracker to TrackerFactory and clears the thread-local. When
 * tracing is disabled in TalcConfigure, both begin and end return at once.
 */
package com.huawei.communicate.impl.util.mrbtalc.impl;

import com.huawei.communicate.impl.util.mrbtalc.api.AppPoint;
import com.huawei.communicate.impl.util.mrbtalc.api.TrackerContext;
import com.huawei.communicate.util.mrbtalc.api.TrackerFactory;
import com.huawei.communicate.util.mrbtalc.config.TalcConfigure;
import com.huawei.communicate.util.mrbtalc.impl.SpanData;
import com.huawei.communicate.util.mrbtalc.save.IDFactory;

/**
 * 功能简述:这个类用于客户端采集信息，客户端调用之前需要设置必要的信息
 *
 */
public final class CltTrackerImpl extends TrackerImpl {

    /**
     * 功能描述: 开始采样，对于客户端遇到问题，如果没有采样数据信息，则进行默认参数配置
     *
     * @param context 上送的采样信息
     * @param ep 采样数据的端点标识
     * @param spanName 调用的协议，用于确定采样的类型
     * @param path 采样的处理路径
     * @param append 采样的自定义标识
     */

    @Override
    public void begin(TrackerContext context, AppPoint ep, String spanName, String path, String append) {
        // The short form reuses path as the url, so the span's recorded path equals the processing
        // path.
        String url = path;
        begin(context, ep, spanName, path, url, append);
    }

    /**
     * 功能描述: 开始采样，对于客户端遇到问题，如果没有采样数据信息，则进行默认参数配置
     *
     * @param context 上送的采样信息
     * @param ep 采样的端点标识
     * @param spanName 调用的协议，用于确定采样的类型
     * @param path 采样的处理路径
     * @param url http地址
     * @param append 采样参数的自定义参数
     */
    @Override
    public void begin(TrackerContext context, AppPoint ep, String spanName, String path, String url, String append) {
        if (!TalcConfigure.getInstance().isTalcEnable()) {
            return;
        }

        // A null context marks the tracker unsampled, so a later end only releases it and saves
        // nothing.
        if (context == null) {
            isSample = false;
            return;
        }

        // With no trace data in the context, values come from the thread-local exchange of an
        // enclosing call. If there is none, ctxExchange keeps whatever it already held.
        if (isContextNull(context)) {

            // 如果采样数据没有需要临时从线程取出来进行赋值
            TalcThreadCtxExchange ctx = TalcMgr.getInstance().getThreadLocal().get();
            if (ctx != null) {
                ctxExchange.setTraceID(ctx.getTraceID());
                ctxExchange.setParentID(ctx.getParentID());
                ctxExchange.setSampling(ctx.getSampling());
                ctxExchange.setSolutionVersion(ctx.getSolutionVersion());
                ctxExchange.setSolutionOrg(ctx.getSolutionOrg());
                ctxExchange.setTraceBizID(ctx.getTraceBizID());
            }
            setTraceTimeout(context.getTraceTimeout());
        } else {

            // 从context内存放的上送的报文信息内获的对应的信息
            ctxExchange.setTraceID(context.getTraceID());
            ctxExchange.setParentID(context.getParentID());
            ctxExchange.setSampling(context.getSampling());
            ctxExchange.setSolutionVersion(context.getSolutionVersion());
            ctxExchange.setSolutionOrg(context.getSolutionOrg());
            ctxExchange.setTraceBizID(context.getTraceBizID());
            setTraceTimeout(context.getTraceTimeout());
        }

        // 判断是否需要采样，不采样时清理context
        if (!isSampling(path, ep.getAppName())) {
            cleanContext(context);
            return;
        }

        setBusiness(context);
        // An existing SpanData is reused. One is created only on the first sampled begin.
        if (tData == null) {
            tData = new SpanData(true);
        }

        tData.setAsync(isAsync);
        // A root span uses one new ID as both trace ID and span ID, with parent "0". Otherwise the
        // span joins the exchange's trace under its parent and gets a fresh span ID.
        if (isRootSpan()) {
            String rootSpanId = IDFactory.generateTraceID();
            tData.setTraceId(rootSpanId);
            tData.setId(rootSpanId);
            tData.setParentId("0");
        } else {
            tData.setTraceId(ctxExchange.getTraceID());
            tData.setParentId(ctxExchange.getParentID());
            tData.setId(IDFactory.generateSpanID());
        }
        // 控制Talc数据的有序性，防止出现相同的调用因为延迟导致在Zipkin展示上面出现干扰
        tData.setSeqno(System.nanoTime());
        tData.setName(getName(ep.getAppName(), ep.getProcessName(), path));

        // 优先使用环境变量中配置的运行服务器IP和端口
        String runningServerIp = System.getenv("RUNNING_SERVER_IP");
        if (runningServerIp != null && !runningServerIp.isEmpty()) {
            tData.setIp(runningServerIp);
        } else {
            tData.setIp(ep.getMessageIP());
        }

        // A non-numeric RUNNING_SERVER_PORT makes Integer.parseInt throw NumberFormatException out
        // of begin.
        String runningServerPort = System.getenv("RUNNING_SERVER_PORT");
        if (runningServerPort != null && !runningServerPort.isEmpty()) {
            tData.setPort(Integer.parseInt(runningServerPort));
        } else {
            tData.setPort(ep.getMessagePort());
        }

        tData.setBegin(System.currentTimeMillis());

        // 根据协议获取调用的类型
        tData.setType(getProtocolType(spanName));

        // 设置附加参数
        tData.setAppend(append);

        String envName = getEnvName();
        String stageName = getStageName();

        // An empty env or stage name leaves the span's field untouched, and the converter then
        // omits that tag.
        if (null != envName && !envName.isEmpty()) {
            tData.setEnv(envName);
        }
        if (null != stageName && !stageName.isEmpty()) {
            tData.setStage(stageName);
        }
        // 设置业务相关数据
        tData.setBusiness(ctxExchange.getTraceBusiness());
        tData.setPath(url);

        // 登记tracker，便于按traceId和spanId获取
        TrackerFactory.addTracker(tData.getTraceId(), tData.getId(), this);

        // The outgoing context carries this span's trace ID, span ID and parent ID, together with
        // the exchange's solution and business values.
        context.setSampling(isSample);
        // 获取traceID追踪 根据此串追踪服务调用关系链情况
        context.setTraceID(tData.getTraceId());
        // 获取线程内spanid,用于标识某次调用
        context.setSpanID(tData.getId());
        // 获取消息父标识
        context.setParentID(tData.getParentId());
        // 解决方案版本
        context.setSolutionVersion(ctxExchange.getSolutionVersion());
        // 解决方案组织
        context.setSolutionOrg(ctxExchange.getSolutionOrg());
        // 业务标识
        context.setTraceBizID(ctxExchange.getTraceBizID());
    }

    /**
     * 内部方法，清理context中的数据
     * 
     * @param context 通信框架传入的trace数据
     */
    protected void cleanContext(TrackerContext context) {

        // 单标识，根据此串追踪服务调用关系链情况
        context.setTraceID("0");

        // 线程内spanid, 用于标识某次调用
        context.setSpanID("0");

        // 消息父标识
        context.setParentID("0");

        // 消息是否采样，单表示, true 采样 false 不采样
        context.setSampling(false);

    }

    /**
     * 功能描述: 获取配置的环境名称
     *
     * @return env 返回环境值
     */
    protected String getEnvName() {
        // Overridable hook. The value is read from TalcConfigure on every begin.
        return TalcConfigure.getInstance().getEnvName();
    }

    /**
     * 功能描述: 获取配置的当前env阶段
     *
     * @return stage 返回env的阶段值
     */
    protected String getStageName() {
        return TalcConfigure.getInstance().getStageName();
    }

    /**
     * 功能描述: 结束采样，结果码默认为0
     */
    @Override
    public void end(boolean result) {
        // A result code of 0 is the default for callers that report only success or failure.
        end(result, 0);
    }

    /**
     * 功能描述: 结束采样，并记录数据结果
     *
     */
    @Override
    public void end(boolean result, int resultCode) {
        if (!TalcConfigure.getInstance().isTalcEnable()) {
            return;
        }

        // Unsampled trackers still clean their exchange and go back to TrackerFactory, but no span
        // is saved.
        if (!isSample) {

            // 对于不需要采样的，也要把exchange信息进行释放
            clean();
            TrackerFactory.releaseCltTracker(this);
            return;
        }

        // The end time, result and code are set before saveSpan, so the stored span is complete.
        if (tData != null) {
            tData.setEnd(System.currentTimeMillis());
            tData.setResult(result);
            tData.setResultCode(resultCode);
            TalcMgr.getInstance().saveSpan(tData);

            // 移除已登记的tracker
            TrackerFactory.removeTracker(tData.getTraceId(), tData.getId());
        }
        // 清理 context
        cleanContext();
        clean();
        TrackerFactory.releaseCltTracker(this);
        // Removing the thread-local stops the next call on this thread from inheriting this trace.
        TalcMgr.getInstance().getThreadLocal().remove();
    }
}
