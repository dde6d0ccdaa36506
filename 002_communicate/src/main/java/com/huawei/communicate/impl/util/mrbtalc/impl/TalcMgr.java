/*
 * Holds the process-wide tracing state in a lazily created singleton. It builds the Save backend
 * and TalcDataProcessor from configuration, keeps a URI blacklist and a sampler, and owns the
 * per-thread context exchange. Trackers ask it for sampling decisions and pass finished spans
 * through it to the processor.
 */
package com.huawei.communicate.impl.util.mrbtalc.impl;

import com.huawei.communicate.impl.util.mrbtalc.sample.SampleRateImpl;
import com.huawei.communicate.util.mrbtalc.config.TalcConfigure;
import com.huawei.communicate.util.mrbtalc.impl.SpanData;
import com.huawei.communicate.util.mrbtalc.save.Save;
import com.huawei.communicate.util.mrbtalc.save.SaveFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TalcMgr {

    private static final Logger logger = LoggerFactory.getLogger(TalcMgr.class);

    private SampleRateImpl sampleImpl = new SampleRateImpl();

    private Map<String, Pattern> blackList = new HashMap<String, Pattern>();

    private Save saver = null;

    private TalcDataProcessor talcProcessor = null;

    /**
     * Because it is inheritable, a child thread starts with the same exchange object its parent
     * held; other threads get a fresh one on first access.
     */
    private ThreadLocal<TalcThreadCtxExchange> threadLocal = new InheritableThreadLocal<TalcThreadCtxExchange>() {

        @Override
        protected TalcThreadCtxExchange initialValue() {
            return new TalcThreadCtxExchange();
        }
    };

    private TalcMgr() {
        // Save mode defaults to 2 when the property is absent, and SaveFactory uses it to choose
        // the backend.
        int saveMode = Integer.parseInt(TalcConfigure.getInstance().getProprty("talcmon_save_mode", String.valueOf(2)));

        logger.error("TalcMgr init, save mode "+saveMode);

        saver = SaveFactory.getSave(saveMode);
        // init the data processer with saver
        talcProcessor = new TalcDataProcessor(saver);

        // The blacklist is a comma-separated list of regular expressions keyed by their source
        // text, so a repeated entry is compiled and stored only once.
        String blackListStr = TalcConfigure.getInstance().getProprty("talc_black_list");
        if (!blackListStr.isEmpty()) {
            String[] filters = blackListStr.split(",");
            for (String s : filters) {
                Pattern p = Pattern.compile(s);
                blackList.put(s, p);
            }
        }
    }

    public static TalcMgr getInstance() {
        return SingletonHolder.instance;
    }

    public boolean isGenerateSpan(String uri) {
        // 不存在黑名单列表，则都生成span
        if (null == blackList || blackList.isEmpty()) {
            return true;
        }

        for (Map.Entry<String, Pattern> entry : blackList.entrySet()) {
            Pattern p = entry.getValue();
            Matcher matcher = p.matcher(uri);
            // matches requires the whole URI to match: with the pattern /health.* the URI
            // /health/check is excluded, but /api/health is not.
            if (matcher.matches()) {
                return false;
            }
        }
        return true;
    }

    public boolean isSample(String appName, String uri) {
        return sampleImpl.isSample(appName, uri);
    }

    public void saveSpan(SpanData tData) {
        if (null != talcProcessor) {
            talcProcessor.saveSpan(tData);
        }
    }

    public ThreadLocal<TalcThreadCtxExchange> getThreadLocal() {
        return threadLocal;
    }

    /**
     * The holder class defers construction until getInstance is first called, and class
     * initialisation ensures the instance is created only once.
     */
    static class SingletonHolder {
        static TalcMgr instance = new TalcMgr();
    }

    public void shutdown(){
        if (null != talcProcessor) {
            talcProcessor.shutdown();
        }
    }
}
