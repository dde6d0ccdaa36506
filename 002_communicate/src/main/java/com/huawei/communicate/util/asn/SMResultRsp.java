package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

/**
 * Result answer of the security process (e.g. the admin-group check): SEQUENCE { INTEGER }.
 */
@NiClass
public class SMResultRsp extends BaseFStruct {
    /** Result code, 0 means success. */
    public BigInteger result;

    public SMResultRsp() {
    }

    public SMResultRsp(final SMResultRsp arg) {
        copy(arg);
    }
}
