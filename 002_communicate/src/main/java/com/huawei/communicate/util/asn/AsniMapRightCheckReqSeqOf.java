/*
 * List of AsniMapRight entries that forms the request's rightList; the copy constructor fills it
 * from another list through the base class.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsniMapRightCheckReqSeqOf extends BaseFStructList<AsniMapRight> {

	private static final long serialVersionUID = 8025145950381540375L;

	public AsniMapRightCheckReqSeqOf() {
    }

	public AsniMapRightCheckReqSeqOf(final AsniMapRightCheckReqSeqOf arg) {
		copy(arg);
	}
	
}
