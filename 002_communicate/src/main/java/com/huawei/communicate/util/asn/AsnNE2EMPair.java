/*
 * Pairs an NE id with an EM id and an EM UUID; the UUID is stored as bytes and the accessors
 * convert it to and from a String.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStruct;
import com.huawei.u2020.frame.niclass.NiClass;

@NiClass
public class AsnNE2EMPair extends BaseFStruct{
	public int neID;
	public int emID;
	public byte[] emUUID;

    public AsnNE2EMPair() {
    }

    public AsnNE2EMPair(final AsnNE2EMPair arg) {
        copy(arg);
    }
    
    
    /**
     * Decodes the bytes with the platform default charset and returns null when no UUID is set.
     */
    public String getEmUUID() {
        if (emUUID == null) {
            return null;
        } else {
            return new String(emUUID); 
        }
    }

    /**
     * A null value is ignored, so any existing emUUID is kept; otherwise the bytes come from the
     * default charset.
     */
    public void setEmUUID(String value) {
        if (value != null) {
            emUUID = value.getBytes(); 
        }
    }
}
