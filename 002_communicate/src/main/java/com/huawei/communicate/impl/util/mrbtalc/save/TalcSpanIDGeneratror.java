/*
 * Builds numeric span IDs from the clock, a random per-process tag and a wrapping sequence, and
 * returns them as decimal strings.
 */
package com.huawei.communicate.impl.util.mrbtalc.save;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class TalcSpanIDGeneratror {

    private static final long LONG_BITS_ID = 2147483647L; /* INTMAX 0x7FFFFFFF, LONGMAX 0x7FFFFFFFFFFFFFFF */

    private static final long SHORT_BITS_ID = 65535L; /* 0xFFFF */

    private static long processIdentifier = ((long) UUID.randomUUID().hashCode()) & SHORT_BITS_ID;

    private static long timeHolderInMilliSecond = System.currentTimeMillis() & LONG_BITS_ID;

    private static AtomicInteger seqNoInProcess = new AtomicInteger(0);

    public static String getSpanID() {
        // to fix when seqNo increases to 0xFFFF,stop increase
        long nowSeq = seqNoInProcess.getAndIncrement();
        // Near 0xFFFF the counter is reset to 0 and the value it held is used, which keeps the
        // sequence within 16 bits.
        if (nowSeq >= (SHORT_BITS_ID - 1)) {
            nowSeq = seqNoInProcess.getAndSet(0);
        }
        timeHolderInMilliSecond = System.currentTimeMillis() & LONG_BITS_ID;
        // Bits 32-62 hold the low 31 bits of the time, bits 16-31 the tag and bits 0-15 the
        // sequence, so the top bit stays 0.
        long result = (timeHolderInMilliSecond << 32) | (processIdentifier << 16) | (nowSeq);
        return Long.toString(result);
    }

}
