/*
 * Instance entry pairing an int service state with a process ID object that starts non-null, so
 * callers can fill its fields directly.
 */
package com.huawei.communicate.asn1;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnNemgrInst extends BaseFStruct
{
    public int svcState;
    public AsnFrameProcID procID = new AsnFrameProcID();

    public AsnNemgrInst() {
    }

    public AsnNemgrInst(AsnNemgrInst other) {
        copy(other);
    }
}
