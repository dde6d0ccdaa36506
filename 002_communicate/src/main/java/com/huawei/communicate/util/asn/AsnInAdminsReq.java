/*
 * Request structure holding one octet-string token, handled by the BaseFStruct framework; the copy
 * constructor fills a new instance from an existing one.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnInAdminsReq extends BaseFStruct {
    public byte[] strToken; /* OctetString*/

    public AsnInAdminsReq() {
    }

    public AsnInAdminsReq(final AsnInAdminsReq arg) {
        copy(arg);
    }

} /* end of class AsnInAdminsReq */
