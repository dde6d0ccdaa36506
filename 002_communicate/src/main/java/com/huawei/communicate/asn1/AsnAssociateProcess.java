/*
 * List of AsnFrameProcID entries on BaseFStructList, marked @NiClass; AsnEMGroup holds one as
 * assoProc, and the copy constructor loads arg through copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnAssociateProcess extends BaseFStructList<AsnFrameProcID> {

    private static final long serialVersionUID = 5471660872528542202L;

    public AsnAssociateProcess() {

    }

    public AsnAssociateProcess(final AsnAssociateProcess arg) {
        copy(arg);
    }
}
