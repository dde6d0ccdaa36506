/*
 * Struct of three BigInteger values plus an AsnChnIdxSectList of sections; the BigIntegers start
 * null and the list starts as a new instance.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;
import com.huawei.u2020.frame.niclass.Optional;

import java.math.BigInteger;

@NiClass
public class AsnChnNemgrAllocInfo extends BaseFStruct {

    public BigInteger procType;

    public BigInteger procHandle;

    public BigInteger msgSN;

    public AsnChnIdxSectList sectList = new AsnChnIdxSectList();

    @Optional(value = 2, tagClass = 0)
    public BigInteger retCode;

    public AsnChnNemgrAllocInfo() {
    }

    public AsnChnNemgrAllocInfo(final AsnChnNemgrAllocInfo arg) {
        copy(arg);
    }
}
