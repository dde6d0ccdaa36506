/*
 * List of BigInteger values, used as the code list inside each module command node; the copy
 * constructor delegates to inherited copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

import java.math.BigInteger;

@NiClass
public class AsnIntegerList extends BaseFStructList<BigInteger>
{
    private static final long serialVersionUID = -1800669793902325315L;

    public AsnIntegerList() {
    }

    public AsnIntegerList(AsnIntegerList other) {
        copy(other);
    }
}
