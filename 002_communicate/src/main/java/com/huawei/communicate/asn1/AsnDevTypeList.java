/*
 * List of BigInteger entries on BaseFStructList, used as the @Optional devTypeList of
 * AsnGetDevInstReq; the copy constructor calls super.copy, the inherited copy method.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsnDevTypeList extends BaseFStructList<BigInteger> {

    private static final long serialVersionUID = 3656790905800748296L;

    public AsnDevTypeList() {
    }

    public AsnDevTypeList(final AsnDevTypeList arg) {
        super.copy(arg);
    }
}
