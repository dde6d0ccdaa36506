/*
 * List of process-type and command-ID pairs; the no-argument constructor gives an empty list and
 * the copy constructor delegates to inherited copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnNemgrCmdThrdNumList extends BaseFStructList<AsnNemgrCmdThrdNum>
{
    private static final long serialVersionUID = 4564714981662477407L;

    public AsnNemgrCmdThrdNumList() {
    }

    public AsnNemgrCmdThrdNumList(AsnNemgrCmdThrdNumList other) {
        copy(other);
    }
}
