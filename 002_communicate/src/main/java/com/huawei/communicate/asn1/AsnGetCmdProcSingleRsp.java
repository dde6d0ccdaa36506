/*
 * Struct pairing an int iResult with an AsnIntegerList procTypeList initialized with a new
 * instance; the copy constructor delegates to the inherited copy method.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnGetCmdProcSingleRsp extends BaseFStruct {

    public int iResult;

    public AsnIntegerList procTypeList = new AsnIntegerList();

    public AsnGetCmdProcSingleRsp() {
    }

    public AsnGetCmdProcSingleRsp(final AsnGetCmdProcSingleRsp arg) {
        copy(arg);
    }
}
