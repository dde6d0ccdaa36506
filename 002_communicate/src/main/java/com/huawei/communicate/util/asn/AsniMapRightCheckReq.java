/*
 * Rights-check request: a token as an octet string plus an optional list of AsniMapRight entries
 * to check.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;
import com.huawei.u2020.frame.niclass.Optional;

@NiClass
public class AsniMapRightCheckReq extends BaseFStruct{
	public byte[] token; /* OctetString*/
	/**
	 * Optional with tag value 0 and tag class 2; it is null unless the caller assigns a list.
	 */
	@Optional(value = 0, tagClass = 2)
	public AsniMapRightCheckReqSeqOf rightList; /* AsniMapRightCheckReqSeqOf*/

    public AsniMapRightCheckReq() {
    }

    public AsniMapRightCheckReq(final AsniMapRightCheckReq arg) {
        copy(arg);
    }

} /* end of class AsniMapRightCheckReq */
