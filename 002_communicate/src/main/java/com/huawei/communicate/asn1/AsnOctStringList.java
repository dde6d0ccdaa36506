/*
 * List whose elements are raw byte arrays, used for the module list inside each process module
 * node.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnOctStringList extends BaseFStructList<byte[]>
{
    private static final long serialVersionUID = -7786011112049091717L;

    public AsnOctStringList() {
    }

    public AsnOctStringList(AsnOctStringList other) {
        copy(other);
    }
}
