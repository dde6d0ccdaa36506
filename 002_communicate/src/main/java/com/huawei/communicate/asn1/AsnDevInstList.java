/*
 * List of AsnDevInst entries on BaseFStructList; AsnGetDevInstRsp holds one as devList, and the
 * copy constructor loads arg through copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnDevInstList extends BaseFStructList<AsnDevInst> {

    private static final long serialVersionUID = -8982198990848276260L;

    public AsnDevInstList() {

    }

    public AsnDevInstList(final AsnDevInstList arg) {
        copy(arg);
    }
}
