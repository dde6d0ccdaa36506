/*
 * Rights-check response carrying a numeric result and a list of BigInteger values.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsniMapRightCheckRsp extends BaseFStruct {
	public BigInteger result;
	/**
	 * Starts as an empty list, unlike the request's optional list, so it is not null after default
	 * construction.
	 */
	public AsniMapRightCheckRspSeqOf  rightList = new AsniMapRightCheckRspSeqOf(); /* AsniMapRightCheckRspSeqOf*/

    public AsniMapRightCheckRsp() {
    }

    public AsniMapRightCheckRsp(final AsniMapRightCheckRsp arg) {
        copy(arg);
    }

} /* end of class AsniMapRightCheckRsp */
