/*
 * Pair of raw byte arrays for a name and its value, both null until assigned; stored as elements
 * of the name list.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnNameValue extends BaseFStruct
{
    public byte[] name;
    public byte[] value;

    public AsnNameValue() {
    }

    public AsnNameValue(AsnNameValue other) {
        copy(other);
    }
}
