/*
 * Request holding one process type value, created empty or from another request.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnGetEmProcByProcTypeReq extends BaseFStruct {

    public int procType;

    public AsnGetEmProcByProcTypeReq() {

    }

    public AsnGetEmProcByProcTypeReq(final AsnGetEmProcByProcTypeReq arg) {
        // Field copying is left to the inherited copy method.
        copy(arg);
    }
}
