/*
 * Monitoring record for one process, with octet-string fields for description, start time, CPU
 * share and names, and integer fields for state, start mode, rerun count, memory and identifiers.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsnMoniOneProcInfo extends BaseFStruct{
	/**
	 * Octet strings are raw bytes with no charset attached, so callers choose how to turn them
	 * into text.
	 */
	public byte[] strProFuncDesc; /*OctetString*/
	public BigInteger iProcState;
	public BigInteger iProcStartMode;
	/**
	 * Integer fields are BigInteger, so values outside the range of long can still be held.
	 */
	public BigInteger   iProcReRunNum;
	public byte[] strProcStartTime; /*OctetString*/
	public byte[] strCpuUsedPercent; /*OctetString*/
	public byte[] strServiceName; /*OctetString*/
	public BigInteger iMemoUsed;
	public BigInteger iStaticProcID;
	public BigInteger iStaticProcHandle;
	public BigInteger iOperatable;
	public byte[] strProcName; /*OctetString*/
	public byte[] strProcGroupName; /*OctetString*/
	public BigInteger iProcHandle;

	public AsnMoniOneProcInfo() {
	}

	public AsnMoniOneProcInfo(final AsnMoniOneProcInfo arg) {
		copy(arg);
	}

} /* end of class AsnMoniOneProcInfo */
