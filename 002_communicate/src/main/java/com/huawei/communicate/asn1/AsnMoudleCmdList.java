/*
 * List of module command nodes, each pairing a byte-array path with its integer code list; the
 * copy constructor delegates to inherited copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnMoudleCmdList extends BaseFStructList<AsnMoudleCmdNode>
{
    private static final long serialVersionUID = 5091529919891288724L;

    public AsnMoudleCmdList() {
    }

    public AsnMoudleCmdList(AsnMoudleCmdList other) {
        copy(other);
    }
}
