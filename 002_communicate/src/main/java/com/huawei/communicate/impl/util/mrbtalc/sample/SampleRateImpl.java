/*
 * Decides whether a call is sampled. The rate comes from the first non-empty setting among the
 * url, the appName and the global talc_sample_rate key, and is scaled to parts per 10000. The rate
 * becomes a step, and a counter kept for that key passes every step-th call. samplingMap keeps
 * each key's last rate so that only a change is logged.
 */
package com.huawei.communicate.impl.util.mrbtalc.sample;

import com.huawei.communicate.util.mrbtalc.config.TalcConfigure;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleRateImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(SampleRateImpl.class);

    /**
     * Call counters per sampling key, created on first use.
     */
    private Map<String, AtomicInteger> automicMap = new ConcurrentHashMap<String, AtomicInteger>();

    private Map<String, Integer> samplingMap = new ConcurrentHashMap<String, Integer>();

    // for overflow
    private boolean isSampling(String name, int step) {
        AtomicInteger count = automicMap.get(name);
        if (count == null) {
            count = new AtomicInteger(0);
        }
        // Once the counter has passed Integer.MAX_VALUE, it restarts at 0 so the modulo below
        // stays non-negative.
        if (count.getAndIncrement() == Integer.MAX_VALUE) {
            count.set(0);
        }
        automicMap.put(name, count);
        return ((count.intValue() % step) == 0);
    }

    public boolean isSample(String appName, String url) {
        // 1. first check with url
        String sampling = TalcConfigure.getInstance().getProprty(url, "");
        String key = url;

        // 2. second check with appName
        if (sampling.isEmpty()) {
            sampling = TalcConfigure.getInstance().getProprty(appName, "");
            key = appName;
        }

        // 3. third check with talc_sample_rate
        if (sampling.isEmpty()) {
            sampling = TalcConfigure.getInstance().getProprty("talc_sample_rate", "");
            key = "talc_sample_rate";
        }

        // 4. check finally
        if (sampling.isEmpty()) {
            return false;
        }

        // 5. check
        int newSampleRate = (int) (Double.valueOf(sampling) * 10000);
        newSampleRate = (newSampleRate >= 0 && newSampleRate <= 10000) ? newSampleRate : 0;
        if (newSampleRate == 0) {
            return false;
        }
        Integer lastSampleRate = samplingMap.get(key);
        if (lastSampleRate == null || newSampleRate != lastSampleRate.intValue()) {
            samplingMap.put(key, newSampleRate);
            LOGGER.warn("sample rate key : " + key + " change to: " + newSampleRate);
        }

        int step = 10000 / newSampleRate;
        return isSampling(key, step);
    }
}
