/*
 * Struct pairing an AsnChnNemgrAllocInfoList, initialized with a new instance, with a BigInteger
 * nemgrmsgSN that starts null; the copy constructor delegates to the inherited copy method.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsnChnNedataSplitInfo extends BaseFStruct {

    public AsnChnNemgrAllocInfoList chnNemgrAllocInfoList = new AsnChnNemgrAllocInfoList();

    public BigInteger nemgrmsgSN;

    public AsnChnNedataSplitInfo() {
    }

    public AsnChnNedataSplitInfo(final AsnChnNedataSplitInfo arg) {
        copy(arg);
    }
}
