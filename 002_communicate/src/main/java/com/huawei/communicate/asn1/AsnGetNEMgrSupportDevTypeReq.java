/*
 * Request keyed by a required device type, with three fields marked optional by index 0, 1 and 2:
 * neID, raw address bytes and a name-value list, all null until assigned.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;
import com.huawei.u2020.frame.niclass.Optional;

import java.math.BigInteger;

@NiClass
public class AsnGetNEMgrSupportDevTypeReq extends BaseFStruct
{
    public BigInteger devType;
    @Optional(value = 0, tagClass = 2)
    public BigInteger neID;
    @Optional(value = 1, tagClass = 2)
    public byte[] ipAddr;
    @Optional(value = 2, tagClass = 2)
    public AsnNameList nameList;

    public AsnGetNEMgrSupportDevTypeReq() {
    }

    public AsnGetNEMgrSupportDevTypeReq(AsnGetNEMgrSupportDevTypeReq other) {
        copy(other);
    }
}
