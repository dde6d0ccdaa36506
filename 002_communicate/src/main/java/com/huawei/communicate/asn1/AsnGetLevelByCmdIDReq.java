/*
 * Request carrying a single arbitrary-precision command ID, null until set; the copy constructor
 * delegates to the inherited copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsnGetLevelByCmdIDReq extends BaseFStruct
{
    public BigInteger cmdID;

    public AsnGetLevelByCmdIDReq() {
    }

    public AsnGetLevelByCmdIDReq(AsnGetLevelByCmdIDReq other) {
        copy(other);
    }
}
