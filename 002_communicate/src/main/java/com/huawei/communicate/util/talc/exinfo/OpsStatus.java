/*
 * Operation statuses, each with a fixed int code, plus a static map built once at class load that
 * turns a code back into its constant.
 */
package com.huawei.communicate.util.talc.exinfo;

import java.util.HashMap;
import java.util.Map;

public enum OpsStatus {
    SUCCESS(0),
    INVALIDPARAM(1),
    DISPATCHED(2),
    WARNING(3),
    FAILURE(4),
    ERROR(5),
    BATCHFAILURE(6),
    BATCHERROR(7),
    INVAID(127);

    private final int code;

    private static Map<Integer, OpsStatus> statusMap = new HashMap<Integer, OpsStatus>();

    /**
     * Returns null for a code with no constant, such as 8.
     */
    public static OpsStatus getOpsStatus(int code) {
        return statusMap.get(code);
    }

    static {
        for (OpsStatus status : OpsStatus.values()) {
            statusMap.put(status.getCode(), status);
        }
    }

    OpsStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
