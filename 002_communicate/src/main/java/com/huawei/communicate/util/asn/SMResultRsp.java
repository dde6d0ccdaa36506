/*
 * Holds one integer result as a BigInteger; the copy constructor fills it through the inherited
 * copy.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class SMResultRsp extends BaseFStruct {
    public BigInteger result; /* Integer*/

    public SMResultRsp() {
    }

    public SMResultRsp(final SMResultRsp arg) {
        copy(arg);
    }

} /* end of class SMResultRsp */
