/*
 * Sequence of AsnMoniOneProcInfo records, used as the process list inside AsnMoniOneSvrProcInfo;
 * the copy constructor fills it through the base list's copy.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnMoniOneSvrProcInfoSeqOf extends BaseFStructList<AsnMoniOneProcInfo> {

	private static final long serialVersionUID = -1171716068377999452L;

	public AsnMoniOneSvrProcInfoSeqOf() {
    }

	public AsnMoniOneSvrProcInfoSeqOf(final AsnMoniOneSvrProcInfoSeqOf arg) {
		copy(arg);
	}
	
}
