/*
 * Response with an error code and a list of instance entries, each pairing a service state with a
 * process ID; the list starts empty.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnGetNEMgrSupportDevTypeRsp extends BaseFStruct
{
    public int errCode;
    public AsnNemgrInstList neMgrList = new AsnNemgrInstList();

    public AsnGetNEMgrSupportDevTypeRsp() {
    }

    public AsnGetNEMgrSupportDevTypeRsp(AsnGetNEMgrSupportDevTypeRsp other) {
        copy(other);
    }
}
