/*
 * List of BigInteger entries on BaseFStructList, marked @NiClass; AsnChnNeCmdNeRelocInfo holds one
 * as neIDList, and the copy constructor loads arg through copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsnChnNeIDList extends BaseFStructList<BigInteger> {

    private static final long serialVersionUID = -4772061227683423314L;

    public AsnChnNeIDList() {

    }

    public AsnChnNeIDList(final AsnChnNeIDList arg) {
        copy(arg);
    }
}
