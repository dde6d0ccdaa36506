/*
 * Struct of two ints, procType and procHandle, embedded as a field or list entry by many
 * structures here; copying delegates to copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnFrameProcID extends BaseFStruct {

    public int procType;

    public int procHandle;

    public AsnFrameProcID() {
    }

    public AsnFrameProcID(final AsnFrameProcID arg) {
        copy(arg);
    }
}
