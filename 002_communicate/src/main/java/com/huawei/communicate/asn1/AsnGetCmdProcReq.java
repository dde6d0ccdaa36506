/*
 * Struct of an int iUserID and an int iCmdCode; copying delegates to the inherited copy method.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;
import com.huawei.u2020.frame.niclass.Optional;

@NiClass
public class AsnGetCmdProcReq extends BaseFStruct {

    public int iUserID;

    /**
     * Defaults to -1, the same value the hand-written structures here use as INVALID for an absent
     * optional integer.
     */
    @Optional(value = 2, tagClass = 0)
    public int iCmdCode = -1;

    public AsnGetCmdProcReq() {
    }

    public AsnGetCmdProcReq(final AsnGetCmdProcReq arg) {
        copy(arg);
    }
}
