/* Stand-in replacement for the outside ASN.1 message framework (com.huawei.u2020.frame.niclass), written for this project from its call sites. */
package com.huawei.u2020.frame.niclass;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;
import net.commustru.util.FStruFormat;

/**
 * Coding, copying and printing of the value types that structs and lists hold:
 * int, BigInteger, byte[] and any FStruct.
 */
final class ValueCodec {
    private ValueCodec() {
    }

    /** Writes {@code value} by its runtime type. */
    static void write(Encoder enc, Object value, String what) throws FStruException {
        if (value instanceof Integer) {
            enc.serializeInteger(((Integer) value).intValue());
        } else if (value instanceof BigInteger) {
            enc.serializeInteger((BigInteger) value);
        } else if (value instanceof byte[]) {
            enc.serializeOctetString((byte[]) value);
        } else if (value instanceof FStruct) {
            ((FStruct) value).serialize(enc);
        } else if (value == null) {
            throw new FStruException(what + " is null but not optional");
        } else {
            throw new FStruException(what + " has unsupported type " + value.getClass().getName());
        }
    }

    /** Reads a value of {@code type}; an FStruct is always a new instance. */
    static Object read(Decoder dec, Class<?> type, String what) throws FStruException {
        if (type == int.class || type == Integer.class) {
            return dec.deserializeIntegerAsInt();
        } else if (type == BigInteger.class) {
            return dec.deserializeInteger();
        } else if (type == byte[].class) {
            return dec.deserializeOctetString();
        } else if (FStruct.class.isAssignableFrom(type)) {
            FStruct value;
            try {
                value = (FStruct) type.getConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new FStruException(new IllegalStateException(
                        "Cannot create " + type.getName() + " for " + what, e));
            }
            value.deserialize(dec);
            return value;
        } else {
            throw new FStruException(what + " has unsupported type " + type.getName());
        }
    }

    /** Deep copy: byte[] cloned, FStruct through its copy constructor, immutable values shared. */
    static Object copy(Object value) {
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        if (value instanceof FStruct) {
            Class<?> type = value.getClass();
            try {
                return type.getConstructor(type).newInstance(value);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Copy constructor of " + type.getName() + " failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type.getName() + " has no public copy constructor", e);
            }
        }
        return value;
    }

    /** Prints {@code value}; nested values at {@code indent}. */
    static void print(PrintStream os, Object value, int indent) {
        if (value instanceof byte[]) {
            os.print(FStruFormat.convertToString((byte[]) value));
        } else if (value instanceof BaseFStruct) {
            ((BaseFStruct) value).print(os, indent);
        } else if (value instanceof BaseFStructList) {
            ((BaseFStructList<?>) value).print(os, indent);
        } else if (value instanceof FStruct) {
            printOther(os, value, indent);
        } else {
            os.print(value);
        }
    }

    /** Prints a plain FStruct through its own print(PrintStream,int), if it has one. */
    private static void printOther(PrintStream os, Object value, int indent) {
        try {
            Method print = value.getClass().getMethod("print", PrintStream.class, int.class);
            print.invoke(value, os, indent);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("print of " + value.getClass().getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            os.print(value);
        }
    }

    /** Prints {@code count} spaces. */
    static void indent(PrintStream os, int count) {
        for (int i = 0; i < count; i++) {
            os.print(' ');
        }
    }
}
