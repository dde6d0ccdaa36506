/*
 * Response with an error code and a process ID list that starts empty, not null; the copy
 * constructor delegates to inherited copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnGetEmProcByProcTypeRsp extends BaseFStruct
{
    public int errCode;
    public AsnFrameProcIDList procIDList = new AsnFrameProcIDList();

    public AsnGetEmProcByProcTypeRsp() {
    }

    public AsnGetEmProcByProcTypeRsp(AsnGetEmProcByProcTypeRsp other) {
        copy(other);
    }
}
