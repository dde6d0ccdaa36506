/*
 * User identifier as an octet string, optionally paired with a list of server names held as byte
 * arrays.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;
import com.huawei.u2020.frame.niclass.Optional;

@NiClass
public class AsnMoniUserID extends BaseFStruct {
	public byte[] strUserID; /* OctetString*/
	/**
	 * Optional field with tag value 16 and tag class 0; it stays null when no server list is
	 * given.
	 */
	@Optional(value = 16, tagClass = 0)
	public AsnMoniUserIDSeqOf lstServerName; /* AsnMoniUserIDSeqOf*/

	public AsnMoniUserID() {
	}

	public AsnMoniUserID(final AsnMoniUserID arg) {
		copy(arg);
	}
} /* end of class AsnMoniUserID */
