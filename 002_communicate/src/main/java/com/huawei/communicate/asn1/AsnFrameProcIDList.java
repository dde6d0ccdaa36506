/*
 * List of AsnFrameProcID entries on BaseFStructList, marked @NiClass, with the same element type
 * as AsnAssociateProcess; the copy constructor loads arg through copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnFrameProcIDList extends BaseFStructList<AsnFrameProcID> {

    private static final long serialVersionUID = -7844297166247362328L;

    public AsnFrameProcIDList() {

    }

    public AsnFrameProcIDList(final AsnFrameProcIDList arg) {
        copy(arg);
    }
}
