/*
 * Struct of two ints, iUserID and iCmdCode; unlike in AsnGetCmdProcReq, iCmdCode here has no
 * @Optional marker and no -1 default.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnGetCmdProcSingleReq extends BaseFStruct {

    public int iUserID;

    public int iCmdCode;

    public AsnGetCmdProcSingleReq() {

    }

    public AsnGetCmdProcSingleReq(final AsnGetCmdProcSingleReq arg) {
        copy(arg);
    }
}
