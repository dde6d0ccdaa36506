/*
 * List whose elements are raw byte arrays, used as the optional server-name list in AsnMoniUserID.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnMoniUserIDSeqOf extends BaseFStructList<byte[]> {

	private static final long serialVersionUID = -2156755483151571294L;

	public AsnMoniUserIDSeqOf() {
    }

	public AsnMoniUserIDSeqOf(final AsnMoniUserIDSeqOf arg) {
		copy(arg);
	}
	
}
