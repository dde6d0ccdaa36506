/*
 * Element of the module command list: a byte-array path, null by default, and a code list that
 * starts empty rather than null.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnMoudleCmdNode extends BaseFStruct
{
    public byte[] cMoudlePath;
    public AsnIntegerList iCmdCodeList = new AsnIntegerList();

    public AsnMoudleCmdNode() {
    }

    public AsnMoudleCmdNode(AsnMoudleCmdNode other) {
        copy(other);
    }
}
