/*
 * Struct of an int userID plus two fields marked @Optional, devIDList and neMgrProcID; copying
 * delegates to copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;
import com.huawei.u2020.frame.niclass.Optional;

@NiClass
public class AsnGetDevOwnerReq extends BaseFStruct {

    public int userID;

    @Optional(value = 0, tagClass = 2)
    public AsnDevIDList devIDList;

    @Optional(value = 1, tagClass = 2)
    public AsnFrameProcID neMgrProcID;

    public AsnGetDevOwnerReq() {
        this.devIDList = null;
        this.neMgrProcID = null;
    }

    public AsnGetDevOwnerReq(final AsnGetDevOwnerReq arg) {
        copy(arg);
    }
}
