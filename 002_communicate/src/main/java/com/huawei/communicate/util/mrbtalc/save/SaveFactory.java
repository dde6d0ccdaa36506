package com.huawei.communicate.util.mrbtalc.save;

import com.huawei.communicate.impl.util.mrbtalc.save.NotSave;

/**
 * save factory
 *
 */
public final class SaveFactory {
    /**
     * to get save. 
     * return default save if cannot match save mode
     * save mode: 0-not save, 1-file, 2-file
     */
    public static Save getSave(int saveMode) {
        switch (saveMode) {
            case 0:
                return new NotSave();
            case 1:
                return new FileSave();
            case 2:
                return new FileSave();
            default:
                return new NotSave();
        }
    }
}
