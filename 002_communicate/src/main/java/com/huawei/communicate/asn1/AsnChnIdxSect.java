/*
 * Struct with two BigInteger bounds, first and last, both null until set; AsnChnIdxSectList
 * collects these, and the copy constructor delegates to copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsnChnIdxSect extends BaseFStruct {

    public BigInteger first;

    public BigInteger last;

    public AsnChnIdxSect() {

    }

    public AsnChnIdxSect(final AsnChnIdxSect arg) {
        copy(arg);
    }
}
