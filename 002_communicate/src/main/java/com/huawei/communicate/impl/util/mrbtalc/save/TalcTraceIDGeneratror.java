/*
 * Trace IDs are a random 64-bit base, fixed per process, plus a counter, returned as the decimal
 * absolute value; Holder is initialized on the first call.
 */
package com.huawei.communicate.impl.util.mrbtalc.save;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class TalcTraceIDGeneratror {

    private static class Holder {

        static long processIdentifier = UUID.randomUUID().getMostSignificantBits();

        static AtomicLong sequenceNumber = new AtomicLong(0);
    }

    public static String getUniqueIDEx() {
        return Long.toString(Math.abs(Holder.processIdentifier + Holder.sequenceNumber.getAndIncrement()));
    }
}
