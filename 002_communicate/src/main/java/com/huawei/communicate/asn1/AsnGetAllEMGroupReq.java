/*
 * Struct carrying a single int userID, marked @NiClass; the copy constructor delegates to the
 * inherited copy method.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnGetAllEMGroupReq extends BaseFStruct {

    public int userID;

    public AsnGetAllEMGroupReq() {

    }

    public AsnGetAllEMGroupReq(final AsnGetAllEMGroupReq arg) {
        copy(arg);
    }
}
