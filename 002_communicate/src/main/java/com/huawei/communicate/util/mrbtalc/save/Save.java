/*
 * Declares one abstract operation that persists a set of span data records and returns an int.
 */
package com.huawei.communicate.util.mrbtalc.save;

import com.huawei.communicate.util.mrbtalc.impl.SpanData;

import java.util.Set;

/**
 * Save's base class
 *
 */
public abstract class Save {
    @SuppressWarnings("squid:UnusedPrivateMethod")
    public abstract int saveTalcMessage(Set<SpanData> messages);
}
