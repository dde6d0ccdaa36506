/*
 * Holds a process identity made of two 16-bit values, procID and procHandle, with an optional name
 * and a reserved byte. Only the two values take part in equals and hashCode, so two objects with
 * different names or reserved bytes still compare equal. Either value may be null on its own, and
 * 0xFFFF marks a value as unset.
 */
package com.huawei.communicate.core.info;

/**
 * 进程ID，进程handle和进程名称
 * 
 */
public class ProcessInfo {
    
    /**
     * Sentinel for an unset procID or procHandle; isValid returns false when either value equals
     * it.
     */
    private static final char INVALID = 0xFFFF;
    
    private String name;

    /**
     * With the no-argument constructor, procID starts at the sentinel and procHandle at 0, so a
     * new object is not valid until procID is set.
     */
    private Character procID = 0xFFFF;

    private Character procHandle = 0x0;
    
    private byte reserved = 0x0;

    public ProcessInfo() {
    }

    public ProcessInfo(char procID, char procHandle, String name) throws NullPointerException {
        this(Character.valueOf(procID), Character.valueOf(procHandle));
        this.name = name;
    }
    
    /**
     * Only the case where both values are null is rejected, with IllegalArgumentException; a
     * single null is accepted and handled by the null-safe helpers below.
     */
    public ProcessInfo(Character procID, Character procHandle) throws NullPointerException {
        if ((null == procID) && (null == procHandle)) {
            throw new IllegalArgumentException("Both procID and procHandle are null.");
        } else {
            this.procID = procID;
            this.procHandle = procHandle;
        }
    }

    public byte getReserved() {
        return reserved;
    }
    
    public void setReserved(byte reserved) {
        this.reserved = reserved;
    }
    
    public String getName() {
        return this.name;
    }

    
    public Character getProcID() {
        return this.procID;
    }

    
    public Character getProcHandle() {
        return this.procHandle;
    }
    
    public void setProcID(char procID) {
        this.procID = procID;
    }
    
    public void setProcHandle(char procHandle) {
        this.procHandle = procHandle;
    }
    
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ProcessInfo) {
            ProcessInfo that = (ProcessInfo) obj;
            return (equals(this.procID, that.procID) && equals(this.procHandle, that.procHandle));
        } else {
            return false;
        }
    }
    
    /**
     * Null-safe comparison in which two nulls count as equal.
     */
    private static boolean equals(Character a, Character b) {
        return (null == a) ? (null == b) : a.equals(b);
    }
    
    private static int intValue(Character v) {
        return (null == v) ? 0 : v.charValue();
    }
    
    /**
     * Puts procID in the high 16 bits and procHandle in the low 16. For example, procID 2 and
     * handle 5 give 0x00020005. A null value counts as 0.
     */
    public int hashCode() {
        int shiftProcID = intValue(procID) << 16;
        int intProcHandle = intValue(procHandle);
        return shiftProcID | intProcHandle;
    }

    public String toString() {
        return "(procID = " + getString(procID) + " procHandle = " + getString(procHandle) + ")";
    }
    
    static String getString(Character value) {
        // Prints the numeric code rather than the character, so 'A' prints as "65".
        return null == value ? "null" : String.valueOf((int)(value.charValue()));
    }
    
    /**
     * 判断procID和procHandle是否都有效
     * @return 两者都不是无效值时返回true
     */
    public boolean isValid() {
        if ((null != procID) && (null != procHandle)
                && (INVALID != procID.charValue()) && (INVALID != procHandle.charValue())) {
            return true;
        }
        return false;
    }
    
    /**
     * 用给定的进程信息重置procID和procHandle
     * @param procInfo 进程信息
     */
    public void resetProcessInfo(ProcessInfo procInfo) {
        // Copies only the two identity values; name and reserved keep their current values.
        this.procID = procInfo.procID;
        this.procHandle = procInfo.procHandle;
    }
}
