/*
 * List of AsnEMGroup entries on BaseFStructList, marked @NiClass; the copy constructor fills the
 * new list from arg through the inherited copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnAllEMGroup extends BaseFStructList<AsnEMGroup> {

    private static final long serialVersionUID = -8979123520826032805L;

    public AsnAllEMGroup() {

    }

    public AsnAllEMGroup(final AsnAllEMGroup arg) {
        copy(arg);
    }
}
