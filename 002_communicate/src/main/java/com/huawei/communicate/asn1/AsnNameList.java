/*
 * List of name-value byte pairs, used as the optional nameList of the device-type request; the
 * copy constructor delegates to inherited copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnNameList extends BaseFStructList<AsnNameValue>
{
    private static final long serialVersionUID = -3329965178020837831L;

    public AsnNameList() {
    }

    public AsnNameList(AsnNameList other) {
        copy(other);
    }
}
