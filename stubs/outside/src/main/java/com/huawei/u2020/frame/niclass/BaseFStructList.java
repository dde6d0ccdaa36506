/* Stand-in replacement for the outside ASN.1 message framework (com.huawei.u2020.frame.niclass), written for this project from its call sites. */
package com.huawei.u2020.frame.niclass;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

/**
 * An ASN.1 SEQUENCE OF. The element type is the type argument the subclass gives:
 * BigInteger, Integer, byte[] or any FStruct.
 *
 * @param <T> the element type
 */
public abstract class BaseFStructList<T> extends ArrayList<T> implements FStruct {
    private static final long serialVersionUID = -2034772716502357618L;

    private static final ClassValue<Class<?>> ELEMENT_TYPES = new ClassValue<Class<?>>() {
        @Override
        protected Class<?> computeValue(Class<?> type) {
            return findElementType(type);
        }
    };

    @Override
    public void serialize(Encoder enc) throws FStruException {
        int nr = enc.serializeSequenceOf();
        for (int i = 0; i < size(); i++) {
            ValueCodec.write(enc, get(i), getClass().getSimpleName() + "[" + i + "]");
        }
        enc.finishedBy(nr);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deserialize(Decoder dec) throws FStruException {
        Class<?> type = ELEMENT_TYPES.get(getClass());
        if (type == null) {
            throw new FStruException("Cannot find the element type of " + getClass().getName());
        }
        clear();
        int nr = dec.deserializeSequenceOf();
        while (!dec.finishedBy(nr)) {
            add((T) ValueCodec.read(dec, type, getClass().getSimpleName() + "[" + size() + "]"));
        }
    }

    /**
     * Makes this list a deep copy of {@code other}: byte arrays are cloned and structs copied
     * through their copy constructors.
     *
     * @param other the list to copy
     */
    @SuppressWarnings("unchecked")
    protected void copy(BaseFStructList<? extends T> other) {
        clear();
        ensureCapacity(other.size());
        for (T element : other) {
            add((T) ValueCodec.copy(element));
        }
    }

    /**
     * Prints this list in ASN.1 value notation, one element a line.
     *
     * @param os the stream to print to
     * @param indent the indentation of this value's closing brace
     */
    public void print(PrintStream os, int indent) {
        os.println("{ -- SEQUENCE OF --");
        for (int i = 0; i < size(); i++) {
            ValueCodec.indent(os, indent + 2);
            ValueCodec.print(os, get(i), indent + 2);
            if (i < size() - 1) {
                os.println(',');
            } else {
                os.println();
            }
        }
        ValueCodec.indent(os, indent);
        os.print('}');
    }

    /**
     * @return this list as printed by {@link #print(PrintStream, int)}
     */
    @Override
    public String toString() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos, false, StandardCharsets.UTF_8);
        print(ps, 0);
        ps.close();
        return baos.toString(StandardCharsets.UTF_8);
    }

    /** Resolves the type argument given to BaseFStructList, walking up from {@code type}. */
    private static Class<?> findElementType(Class<?> type) {
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        Class<?> current = type;
        while (current != null && current != BaseFStructList.class) {
            Type superType = current.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                ParameterizedType parameterized = (ParameterizedType) superType;
                Class<?> raw = (Class<?>) parameterized.getRawType();
                TypeVariable<?>[] vars = raw.getTypeParameters();
                Type[] args = parameterized.getActualTypeArguments();
                for (int i = 0; i < vars.length; i++) {
                    Type arg = args[i];
                    bindings.put(vars[i], arg instanceof TypeVariable ? bindings.get(arg) : arg);
                }
                current = raw;
            } else {
                current = current.getSuperclass();
            }
        }
        return toClass(bindings.get(BaseFStructList.class.getTypeParameters()[0]));
    }

    private static Class<?> toClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return toClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            Class<?> component = toClass(((GenericArrayType) type).getGenericComponentType());
            return component == null ? null : Array.newInstance(component, 0).getClass();
        }
        return null;
    }
}
