/*
 * Carries a value together with its runtime class and an optional name, so they serialize as one
 * object. Every factory except empty goes through create, while empty gives a wrapper with null
 * type and value and an empty name.
 */
package app.channel2;

import java.io.Serializable;

/**
 * 用于携带泛型数据
 */
public class TypedValue2<T> implements Serializable {

    private static final long serialVersionUID = 5051827069177500136L;

    private Class type;
    private T value = null;
    private String name = "";

    protected TypedValue2() {
    }

    @SuppressWarnings("unchecked")
    public static <T> TypedValue2<T> ofTyped(Class clazz, T t) {
        return TypedValue2.create(clazz, t, "");
    }

    @SuppressWarnings("unchecked")
    public static <T> TypedValue2<T> create(Class clazz, T data, String name) {

        // Data that is already a TypedValue2 is returned as is, so wrapping twice does not nest,
        // and the class and name given are ignored.
        if (data instanceof TypedValue2) {
            return (TypedValue2<T>) data;
        }

        TypedValue2<T> tv = new TypedValue2<>();
        tv.type = clazz;
        // With no class given, the type is taken from the data itself.
        if (null == clazz) {
            tv.type = data.getClass();
        }
        if (null != data) {
            tv.value = data;
        }
        // A null name keeps the default "".
        if (null != name) {
            tv.name = name;
        }

        return tv;
    }

    @SuppressWarnings("unchecked")
    public static <T> TypedValue2<T> ofValue(T data) {
        return TypedValue2.create(data.getClass(), data, "");
    }

    public static <T> TypedValue2<T> wrap(T data) {
        // Unlike ofValue, wrap maps null data to an empty wrapper instead of reading its class.
        if (data == null) {
            return empty();
        }
        return ofTyped(data.getClass(), data);
    }

    @SuppressWarnings("unchecked")
    public static <T> TypedValue2<T> empty() {
        return new TypedValue2<T>();
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public Class getType() {
        return type;
    }

    @Override
    public String toString() {
        return "TypeValuePair{" +
                "type='" + type + '\'' +
                ", value=" + value +
                ", name='" + name + '\'' +
                '}';
    }
}
