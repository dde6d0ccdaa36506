/*
 * Response for a command-ID lookup holding four BigInteger fields, result, cmdID, levelID and
 * ismodify, all null until set or copied.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsnGetLevelByCmdIDRsp extends BaseFStruct
{
    public BigInteger result;
    public BigInteger cmdID;
    public BigInteger levelID;
    public BigInteger ismodify;

    public AsnGetLevelByCmdIDRsp() {
    }

    public AsnGetLevelByCmdIDRsp(AsnGetLevelByCmdIDRsp other) {
        copy(other);
    }
}
