/*
 * List of AsnChnIdxSect entries on BaseFStructList; AsnChnNemgrAllocInfo holds one as sectList,
 * initialized with a new instance, and the copy constructor loads arg through copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnChnIdxSectList extends BaseFStructList<AsnChnIdxSect> {

    private static final long serialVersionUID = 6568010979342982891L;

    public AsnChnIdxSectList() {

    }

    public AsnChnIdxSectList(final AsnChnIdxSectList arg) {
        copy(arg);
    }
}
