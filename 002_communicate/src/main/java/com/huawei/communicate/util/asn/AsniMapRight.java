/*
 * One rights entry made of four BigInteger identifiers, sent as a list inside
 * AsniMapRightCheckReq.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsniMapRight extends BaseFStruct {

	public BigInteger otid;
	public BigInteger ostid;
	public BigInteger oid;
	public BigInteger cmdid;

    public AsniMapRight() {
    }

    public AsniMapRight(final AsniMapRight arg) {
        copy(arg);
    }

} /* end of class AsniMapRight */
