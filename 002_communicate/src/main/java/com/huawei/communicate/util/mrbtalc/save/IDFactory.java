package com.huawei.communicate.util.mrbtalc.save;

import com.huawei.communicate.impl.util.mrbtalc.save.TalcSpanIDGeneratror;
import com.huawei.communicate.impl.util.mrbtalc.save.TalcTraceIDGeneratror;

/**
 * ID factory to generate trace ID and span ID according to the algorithm.
 *
 */
public final class IDFactory {

    public static String generateTraceID() {
        return TalcTraceIDGeneratror.getUniqueIDEx();
    }

    public static String generateSpanID() {
        return TalcSpanIDGeneratror.getSpanID();
    }

}
