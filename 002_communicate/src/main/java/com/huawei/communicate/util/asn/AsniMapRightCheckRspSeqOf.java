/*
 * Sequence of BigInteger values used as the response's rightList; the copy constructor fills it
 * from another instance through the base list.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsniMapRightCheckRspSeqOf extends BaseFStructList<BigInteger> {

	private static final long serialVersionUID = 2849591064815655803L;

	public AsniMapRightCheckRspSeqOf() {
    }

	public AsniMapRightCheckRspSeqOf(final AsniMapRightCheckRspSeqOf arg) {
		copy(arg);
	}
	
}
