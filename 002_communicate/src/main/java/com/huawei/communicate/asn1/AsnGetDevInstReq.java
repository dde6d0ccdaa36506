/*
 * Struct of an int userID and an AsnDevTypeList; copying delegates to the inherited copy method.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;
import com.huawei.u2020.frame.niclass.Optional;

@NiClass
public class AsnGetDevInstReq extends BaseFStruct {

    public int userID;

    @Optional(value = 16, tagClass = 0)
    public AsnDevTypeList devTypeList;

    public AsnGetDevInstReq() {
        this.devTypeList = null;
    }

    public AsnGetDevInstReq(final AsnGetDevInstReq arg) {
        copy(arg);
    }
}
