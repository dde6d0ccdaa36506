/*
 * Struct pairing an owner AsnFrameProcID with an AsnAssociateProcess list, both initialized with
 * new instances; AsnAllEMGroup collects these, and copying goes through copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnEMGroup extends BaseFStruct {

    public AsnFrameProcID owner = new AsnFrameProcID();

    public AsnAssociateProcess assoProc = new AsnAssociateProcess();

    public AsnEMGroup() {
    }

    public AsnEMGroup(final AsnEMGroup arg) {
        copy(arg);
    }
}
