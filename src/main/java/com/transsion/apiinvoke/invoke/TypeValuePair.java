/*
 * Pairs a value with a recorded Class and an optional name, so arguments and results keep their
 * type when serialized across processes. create returns an argument that is already a
 * TypeValuePair unchanged and fills a missing type from the value's runtime class. empty() gives a
 * pair with no type or value. isPrimitive reports whether the recorded or runtime type is String,
 * a primitive, or a class with a public static TYPE field holding a primitive class.
 */
package com.transsion.apiinvoke.invoke;

import java.io.Serializable;

public class TypeValuePair<T> implements Serializable {

    private static final long serialVersionUID = 5051827069177500136L;

    private Class type;
    private T value;
    private String name;

    protected TypeValuePair() {
        value = null;
        name = "";
    }

    public static <T> TypeValuePair<T> create(Class type, T value) {
        return create(type, value, "");
    }

    /**
     * The value must be non-null, because getClass() is called on it.
     */
    public static <T> TypeValuePair<T> createNoNull(T value) {
        return create(value.getClass(), value, "");
    }

    public static <T> TypeValuePair<T> createTypeMapping(T value) {
        if (value == null) {
            return empty();
        }
        return create(value.getClass(), value);
    }

    public static <T> TypeValuePair<T> empty() {
        return new TypeValuePair<>();
    }

    private static boolean isAssignableFrom(Class from, Class to) {
        return from != null && to != null && to.isAssignableFrom(from);
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public Class<?> getValueType() {
        return type;
    }

    /**
     * A null type falls back to the value's runtime class; an empty pair returns false.
     */
    public boolean isPrimitive() {
        if (type == null) {
            if (value == null) {
                return false;
            }
            return isPrimitive(value.getClass());
        } else {
            return isPrimitive(type);
        }
    }

    @Override
    public String toString() {
        return "TypeValuePair{" +
                "type='" + type + '\'' +
                ", value=" + value +
                ", name='" + name + '\'' +
                '}';
    }

    public static <T> TypeValuePair<T> create(Class type, T value, String name) {
        // An existing pair is returned as it is, so its own type and name win over the arguments.
        if (value instanceof TypeValuePair) {
            return ((TypeValuePair<T>) value);
        }
        TypeValuePair<T> pair = new TypeValuePair<T>();
        pair.type = type;
        // A null type together with a null value throws NullPointerException here.
        if (type == null) {
            pair.type = value.getClass();
        }
        if (value != null) {
            pair.value = value;
        }
        // A null name keeps the default "" set by the constructor.
        if (name != null) {
            pair.name = name;
        }
        return pair;
    }

    // String, primitives and their boxed wrappers (via the static TYPE field) count as primitive
    private static boolean isPrimitive(Class<?> clazz) {
        if (clazz.equals(String.class) || clazz.isPrimitive()) {
            return true;
        }
        try {
            // Integer.TYPE is int.class, so Integer counts as primitive, and Void.TYPE makes Void
            // count too. A missing TYPE field, or one that is not a Class, throws an exception
            // that is caught and yields false.
            Class<?> unboxed = (Class<?>) clazz.getField("TYPE").get(null);
            return unboxed.isPrimitive();
        } catch (Exception ignored) {
        }

        return false;
    }
}
