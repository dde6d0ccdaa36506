/*
 * A Save that discards every span set and returns 0.
 */
package com.huawei.communicate.impl.util.mrbtalc.save;

import com.huawei.communicate.util.mrbtalc.impl.SpanData;
import com.huawei.communicate.util.mrbtalc.save.Save;

import java.util.Set;

public class NotSave extends Save {

    @Override
    public int saveTalcMessage(Set<SpanData> message) {
        //not save
        return 0;
    }
}
