/*
 * Process monitoring data for one server: its name and IP as octet strings, a numeric flag, and
 * the list of that server's process records.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsnMoniOneSvrProcInfo extends BaseFStruct{
	public byte[] strServerName; /* OctetString*/
	public byte[] strIP; /* OctetString*/
	public BigInteger bMainMoni;
	/**
	 * Set to an empty list so that an instance built with the no-argument constructor never has a
	 * null process list.
	 */
	public AsnMoniOneSvrProcInfoSeqOf oMoniOneProcInfoList = new AsnMoniOneSvrProcInfoSeqOf(); /* AsnMoniOneSvrProcInfoSeqOf*/

	public AsnMoniOneSvrProcInfo() {
	}

	public AsnMoniOneSvrProcInfo(final AsnMoniOneSvrProcInfo arg) {
		copy(arg);
	}

} /* end of class AsnMoniOneSvrProcInfo */
