/*
 * Pairs a process type with a command ID, both plain ints defaulting to 0; held as elements of the
 * matching list type.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnNemgrCmdThrdNum extends BaseFStruct
{
    public int procType;
    public int cmdID;

    public AsnNemgrCmdThrdNum() {
    }

    public AsnNemgrCmdThrdNum(AsnNemgrCmdThrdNum other) {
        copy(other);
    }
}
