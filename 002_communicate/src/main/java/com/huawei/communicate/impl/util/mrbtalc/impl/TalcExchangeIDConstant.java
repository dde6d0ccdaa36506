package com.huawei.communicate.impl.util.mrbtalc.impl;

class TalcExchangeIDConstant
{
    /**
     * initial status for root traceId or nextspanId
     */
    public static final String INIT_ROOT_TRACE_ID = "0";
}
