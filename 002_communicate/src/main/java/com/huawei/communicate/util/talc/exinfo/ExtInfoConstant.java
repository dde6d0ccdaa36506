/*
 * Key names under which MrbTrackerExt appends operation status, error code and description, plus
 * the caller's class, method, line number and thread name, to tracker extended info.
 */
package com.huawei.communicate.util.talc.exinfo;

public class ExtInfoConstant {
    public static final int STACK_POS = 3;

    public static final String OPS_STATUS = "opsStatus";

    public static final String ERROR_CODE = "errCode";

    public static final String ERROR_DESC = "errDesc";

    public static final String CLASS_NAME = "className";

    public static final String METHOD_NAME = "methodName";

    public static final String LINE_NUM = "lineNum";

    public static final String THREAD_NAME = "threadName";

}
