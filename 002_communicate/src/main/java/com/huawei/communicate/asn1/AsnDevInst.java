/*
 * Struct of two ints, devID and devType, plus an AsnFrameProcID nemgrProcID initialized with a new
 * instance; copying delegates to copy.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnDevInst extends BaseFStruct {

    public int devID;

    public int devType;

    public AsnFrameProcID nemgrProcID = new AsnFrameProcID();

    public AsnDevInst() {
    }

    public AsnDevInst(final AsnDevInst arg) {
        copy(arg);
    }
}
