/*
 * Struct pairing an int result with an AsnAllEMGroup list initialized with a new instance; the
 * copy constructor delegates to the inherited copy method.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnGetAllEMGroupRsp extends BaseFStruct {

    public int result;

    public AsnAllEMGroup allEMGroup = new AsnAllEMGroup();

    public AsnGetAllEMGroupRsp() {
    }

    public AsnGetAllEMGroupRsp(final AsnGetAllEMGroupRsp arg) {
        copy(arg);
    }
}
