/*
 * List of AsnChnNemgrAllocInfo entries on BaseFStructList; AsnChnNedataSplitInfo holds one as
 * chnNemgrAllocInfoList, and the copy constructor loads arg through copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnChnNemgrAllocInfoList extends BaseFStructList<AsnChnNemgrAllocInfo> {

    private static final long serialVersionUID = -6189484588373864080L;

    public AsnChnNemgrAllocInfoList() {

    }

    public AsnChnNemgrAllocInfoList(final AsnChnNemgrAllocInfoList arg) {
        copy(arg);
    }
}
