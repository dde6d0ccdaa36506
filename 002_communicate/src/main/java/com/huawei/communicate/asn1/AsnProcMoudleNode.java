/*
 * Pairs an int process type with a byte-array list that starts empty, so entries can be added
 * without a null check.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnProcMoudleNode extends BaseFStruct
{
    public int procType;
    public AsnOctStringList cMoudlelist = new AsnOctStringList();

    public AsnProcMoudleNode() {
    }

    public AsnProcMoudleNode(AsnProcMoudleNode other) {
        copy(other);
    }
}
