/*
 * Struct of an int iResult plus an AsnProcMoudleList and an AsnMoudleCmdList, both initialized
 * with new instances; the copy constructor delegates to copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnGetCmdProcRsp extends BaseFStruct {

    public int iResult;

    public AsnProcMoudleList procMoudleList = new AsnProcMoudleList();

    public AsnMoudleCmdList moudleCmdList = new AsnMoudleCmdList();

    public AsnGetCmdProcRsp() {
    }

    public AsnGetCmdProcRsp(final AsnGetCmdProcRsp arg) {
        copy(arg);
    }
}
