/*
 * Struct pairing a BigInteger offset and length, both null until set, with an AsnChnNeIDList
 * initialized with a new instance; the copy constructor delegates to copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsnChnNeCmdNeRelocInfo extends BaseFStruct {

    public BigInteger neDataOffset;

    public BigInteger neDataLength;

    public AsnChnNeIDList neIDList = new AsnChnNeIDList();

    public AsnChnNeCmdNeRelocInfo() {
    }

    public AsnChnNeCmdNeRelocInfo(final AsnChnNeCmdNeRelocInfo arg) {
        copy(arg);
    }
}
