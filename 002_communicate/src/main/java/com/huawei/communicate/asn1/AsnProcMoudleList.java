/*
 * List of process module nodes, each pairing an int process type with a list of byte-array module
 * entries.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnProcMoudleList extends BaseFStructList<AsnProcMoudleNode>
{
    private static final long serialVersionUID = 7173089206361714710L;

    public AsnProcMoudleList() {
    }

    public AsnProcMoudleList(AsnProcMoudleList other) {
        copy(other);
    }
}
