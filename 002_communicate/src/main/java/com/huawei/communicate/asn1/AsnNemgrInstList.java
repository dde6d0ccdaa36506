/*
 * List of instance entries, the element type of neMgrList in the device-type response; the copy
 * constructor delegates to inherited copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnNemgrInstList extends BaseFStructList<AsnNemgrInst>
{
    private static final long serialVersionUID = 2812390073544155419L;

    public AsnNemgrInstList() {
    }

    public AsnNemgrInstList(AsnNemgrInstList other) {
        copy(other);
    }
}
