/*
 * List of BigInteger entries on BaseFStructList; AsnDevIDListOfNEMgr and AsnGetDevOwnerReq each
 * hold one as devIDList, and copying goes through copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsnDevIDList extends BaseFStructList<BigInteger> {

    private static final long serialVersionUID = 6692012740281516131L;

    public AsnDevIDList() {

    }

    public AsnDevIDList(final AsnDevIDList arg) {
        copy(arg);
    }
}
