/*
 * List of AsnDevIDListOfNEMgr entries on BaseFStructList; AsnGetDevOwnerRsp holds one as
 * devOwnerList and calls its serialize, deserialize and print.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnDevIDListOfNEMgrList extends BaseFStructList<AsnDevIDListOfNEMgr> {

    private static final long serialVersionUID = -5195202839219128193L;

    public AsnDevIDListOfNEMgrList() {

    }

    public AsnDevIDListOfNEMgrList(final AsnDevIDListOfNEMgrList arg) {
        copy(arg);
    }
}
