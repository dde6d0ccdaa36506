/*
 * Holds a communication node's identity as two 16-bit values, procID and procHandle, along with a
 * name and a reserved byte. Equality, hashing and validity use only procID and procHandle, so name
 * and reserved take no part in them. The boxed constructor allows either of the two identity
 * fields to be null, and the private helpers treat null as its own distinct value.
 */
package com.huawei.communicate.core.info;

/**
 * 通信节点信息。
 */
public class ProcessInfo {

    /**
     * 0xFFFF marks an unset id or handle, and isValid rejects either field when it equals this
     * value. An object built with the default constructor starts with procID at this value, so it
     * stays invalid until procID is set.
     */
    private static final char INVALID = 0xFFFF;

    private Character procID = INVALID;

    private Character procHandle = 0;

    private byte reserved = 0;

    private String name;

    /**
     * 构造函数。
     *
     * @param procID     ProcID
     * @param procHandle ProcHandle
     * @param name       名称
     * @throws NullPointerException 声明的异常
     */
    public ProcessInfo(char procID, char procHandle, String name) throws NullPointerException {
        // Both chars are boxed, so neither value can be null and the both-null check in the
        // delegated constructor never throws here.
        this(Character.valueOf(procID), Character.valueOf(procHandle));
        this.name = name;
    }

    /**
     * 构造函数。
     *
     * @param procID     ProcID
     * @param procHandle ProcHandle
     * @throws NullPointerException 声明的异常；如果procID 和procHandle同时为null，则抛出IllegalArgumentException。
     */
    public ProcessInfo(Character procID, Character procHandle) throws NullPointerException {
        // A single null field is accepted; only the case where both are null is rejected.
        if ((null == procID) && (null == procHandle)) {
            throw new IllegalArgumentException("Both procID and procHandle are null.");
        }
        this.procID = procID;
        this.procHandle = procHandle;
    }

    /**
     * 设置procID。
     *
     * @param procID ProcID
     */
    public void setProcID(char procID) {
        this.procID = procID;
    }

    /**
     * 设置 procHandle。.
     *
     * @param procHandle ProcHandle
     */
    public void setProcHandle(char procHandle) {
        this.procHandle = procHandle;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof ProcessInfo) {
            ProcessInfo that = (ProcessInfo) obj;
            // Objects that differ only in name or reserved compare equal.
            return equals(this.procID, that.procID) && equals(this.procHandle, that.procHandle);
        }

        return false;
    }

    private static boolean equals(Character a, Character b) {
        // null is equal only to null.
        return (null == a) ? (null == b) : a.equals(b);
    }

    private static int intValue(Character v) {
        // A null field hashes as 0, the same as a field holding 0, which keeps hashCode consistent
        // with equals.
        return (null == v) ? 0 : v;
    }

    @Override
    public int hashCode() {
        // procID goes in the high 16 bits and procHandle in the low 16 bits; for example, procID 1
        // and handle 2 give 0x00010002 = 65538, so each pair of non-null values gets its own hash.
        return (intValue(procID) << 16) | intValue(procHandle);
    }

    @Override
    public String toString() {
        return "(procID = " + getString(procID) + " procHandle = " + getString(procHandle) + ")";
    }

    /**
     * 获取字符串。
     *
     * @param value 值对象
     * @return 字符串
     */
    static String getString(Character value) {
        // Prints the numeric code rather than the character, so 'A' becomes "65".
        return (null == value) ? "null" : String.valueOf((int) value);
    }

    /**
     * 判断此进程信息是否有效。
     *
     * @return 是否有效
     */
    public boolean isValid() {
        // The null checks come first, so comparing each boxed Character against the char constant
        // can unbox without a NullPointerException.
        if ((null == procID) || (null == procHandle) || (procID == INVALID) || (procHandle == INVALID)) {
            return false;
        }
        return true;
    }

    /**
     * 重置进程信息。
     *
     * @param procInfo 通信节点信息
     */
    public void resetProcessInfo(ProcessInfo procInfo) {
        // Copies only the identity fields; name and reserved keep their current values, and
        // procInfo must not be null.
        this.procID = procInfo.procID;
        this.procHandle = procInfo.procHandle;
    }

    /**
     * 默认构造函数。
     */
    public ProcessInfo() {
    }

    public String getName() {
        return name;
    }

    public Character getProcID() {
        return procID;
    }

    public Character getProcHandle() {
        return procHandle;
    }

    public byte getReserved() {
        return reserved;
    }

    public void setReserved(byte reserved) {
        this.reserved = reserved;
    }
}
