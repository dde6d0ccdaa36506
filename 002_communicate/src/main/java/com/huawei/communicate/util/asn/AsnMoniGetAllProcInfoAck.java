/*
 * Reply to a request for all monitored process information: a numeric result plus an optional list
 * of per-server process records.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;
import com.huawei.u2020.frame.niclass.Optional;

import java.math.BigInteger;

@NiClass
public class AsnMoniGetAllProcInfoAck extends BaseFStruct {
	public BigInteger ulResult;
	/**
	 * Marked optional with tag value 16 and tag class 0, so the field stays null until it is
	 * assigned; readers must check for null.
	 */
	@Optional(value = 16, tagClass = 0)
	public AsnMoniAllProcInfo oMoniAllProcInfo; /* AsnMoniAllProcInfo*/

	public AsnMoniGetAllProcInfoAck() {
	}

	public AsnMoniGetAllProcInfoAck(final AsnMoniGetAllProcInfoAck arg) {
		copy(arg);
	}
}
