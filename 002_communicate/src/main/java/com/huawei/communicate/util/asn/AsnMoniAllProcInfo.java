/*
 * List of per-server process records, each an AsnMoniOneSvrProcInfo; the copy constructor fills
 * the new list from another one through the base list's copy.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnMoniAllProcInfo extends BaseFStructList<AsnMoniOneSvrProcInfo> {

	private static final long serialVersionUID = -2706494303316170287L;

	public AsnMoniAllProcInfo() {
    }

	public AsnMoniAllProcInfo(final AsnMoniAllProcInfo arg) {
		copy(arg);
	}
	
}
