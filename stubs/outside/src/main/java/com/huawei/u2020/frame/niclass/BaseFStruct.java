/* Stand-in replacement for the outside ASN.1 message framework (com.huawei.u2020.frame.niclass), written for this project from its call sites. */
package com.huawei.u2020.frame.niclass;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.commustru.fstru.Decoder;
import net.commustru.fstru.Encoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

/**
 * An ASN.1 SEQUENCE whose elements are the public, non-static, non-transient fields of the
 * subclass, in declaration order (superclass fields first). Field types: int, BigInteger, byte[]
 * and any FStruct. Fields marked {@link Optional} may be absent: null, or -1 for an int.
 */
public abstract class BaseFStruct implements FStruct {
    private static final int ABSENT_INT = -1;

    private static final ClassValue<List<Field>> FIELDS = new ClassValue<List<Field>>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            return Collections.unmodifiableList(findFields(type));
        }
    };

    @Override
    public void serialize(Encoder enc) throws FStruException {
        int nr = enc.serializeSequence();
        for (Field field : FIELDS.get(getClass())) {
            Object value = get(field, this);
            Optional optional = field.getAnnotation(Optional.class);
            if (optional != null) {
                if (isAbsent(field, value)) {
                    continue;
                }
                if (optional.tagClass() != 0) {
                    enc.setNextImplicit(Encoder.buildTag(optional.tagClass(), optional.value()));
                }
            }
            ValueCodec.write(enc, value, describe(field));
        }
        enc.finishedBy(nr);
    }

    @Override
    public void deserialize(Decoder dec) throws FStruException {
        int nr = dec.deserializeSequence();
        for (Field field : FIELDS.get(getClass())) {
            Optional optional = field.getAnnotation(Optional.class);
            if (optional != null) {
                int tag = Decoder.buildTag(optional.tagClass(), optional.value());
                if (dec.isNextOptional(tag)) {
                    set(field, this, field.getType() == int.class ? Integer.valueOf(ABSENT_INT) : null);
                    continue;
                }
                if (optional.tagClass() != 0) {
                    dec.setNextImplicit(tag);
                }
            }
            set(field, this, ValueCodec.read(dec, field.getType(), describe(field)));
        }
        // Elements added by a newer peer are skipped.
        while (!dec.finishedBy(nr)) {
            dec.passOverNext();
        }
    }

    /**
     * Makes this a deep copy of {@code other}: byte arrays are cloned and nested structs and lists
     * copied through their copy constructors.
     *
     * @param other the struct to copy, of this class or a superclass or subclass of it
     */
    protected void copy(BaseFStruct other) {
        Class<?> type;
        if (getClass().isInstance(other)) {
            type = getClass();
        } else if (other.getClass().isInstance(this)) {
            type = other.getClass();
        } else {
            throw new IllegalArgumentException("Cannot copy " + other.getClass().getName() + " into "
                    + getClass().getName());
        }
        try {
            for (Field field : FIELDS.get(type)) {
                field.set(this, ValueCodec.copy(field.get(other)));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot copy " + type.getName(), e);
        }
    }

    /**
     * Prints this struct in ASN.1 value notation, absent optional fields left out.
     *
     * @param os the stream to print to
     * @param indent the indentation of this value's closing brace
     */
    public void print(PrintStream os, int indent) {
        List<Field> present = new ArrayList<>();
        for (Field field : FIELDS.get(getClass())) {
            if (field.getAnnotation(Optional.class) == null || !isAbsent(field, getQuietly(field))) {
                present.add(field);
            }
        }
        os.println("{ -- SEQUENCE --");
        for (int i = 0; i < present.size(); i++) {
            Field field = present.get(i);
            ValueCodec.indent(os, indent + 2);
            os.print(field.getName());
            os.print(" = ");
            ValueCodec.print(os, getQuietly(field), indent + 2);
            if (i < present.size() - 1) {
                os.println(',');
            } else {
                os.println();
            }
        }
        ValueCodec.indent(os, indent);
        os.print('}');
    }

    /**
     * @return this struct as printed by {@link #print(PrintStream, int)}
     */
    @Override
    public String toString() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos, false, StandardCharsets.UTF_8);
        print(ps, 0);
        ps.close();
        return baos.toString(StandardCharsets.UTF_8);
    }

    private static List<Field> findFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        if (type == null || type == BaseFStruct.class || type == Object.class) {
            return fields;
        }
        fields.addAll(findFields(type.getSuperclass()));
        for (Field field : type.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod)
                    && !field.isSynthetic()) {
                field.trySetAccessible();
                fields.add(field);
            }
        }
        return fields;
    }

    private static boolean isAbsent(Field field, Object value) {
        return value == null || (field.getType() == int.class && ((Integer) value).intValue() == ABSENT_INT);
    }

    private static String describe(Field field) {
        return field.getDeclaringClass().getSimpleName() + "." + field.getName();
    }

    private static Object get(Field field, Object target) throws FStruException {
        try {
            return field.get(target);
        } catch (IllegalAccessException | RuntimeException e) {
            throw new FStruException(e);
        }
    }

    private static void set(Field field, Object target, Object value) throws FStruException {
        try {
            field.set(target, value);
        } catch (IllegalAccessException | RuntimeException e) {
            throw new FStruException(e);
        }
    }

    private Object getQuietly(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read " + describe(field), e);
        }
    }
}
