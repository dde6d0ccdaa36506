/*
 * Struct pairing an int result with an AsnDevInstList devList initialized with a new instance;
 * copying delegates to copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnGetDevInstRsp extends BaseFStruct {

    public int result;

    public AsnDevInstList devList = new AsnDevInstList();

    public AsnGetDevInstRsp() {
    }

    public AsnGetDevInstRsp(final AsnGetDevInstRsp arg) {
        copy(arg);
    }
}
