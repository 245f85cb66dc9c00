/*
 * Converts a TypeValuePair to and from a Parcel. The layout is a presence int (0 means empty), the
 * name, an element count, then serialized Class tags that the shared ParcelFactory uses to read
 * each value, so read must consume fields in exactly the order write emits them. A non-array
 * writes count 0, its class and its value. An array writes its length and array class, then a tag
 * and value per element.
 */
package parcel.codec;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.transsion.apiinvoke.invoke.TypeValuePair;

import app.parcel.ParcelConverter;
import app.parcel.ParcelFactory;

public class TypedValueCodec implements ParcelConverter<TypeValuePair> {

    /**
     * Only a declared Object.class is narrowed, and the tests run from specific to general: an
     * ArrayList yields List.class rather than Serializable.class, and a Bundle yields Bundle.class
     * rather than Parcelable.class. For example, (Object.class, 5) gives int.class.
     */
    private static Class getValueClass(Class type, Object value) {
        if(type.equals(Object.class)) {
            if(value instanceof Short) return short.class;
            if(value instanceof Integer) return int.class;
            if(value instanceof Float) return float.class;
            if(value instanceof Boolean) return boolean.class;
            if(value instanceof String) return String.class;
            if(value instanceof Byte) return byte.class;
            if(value instanceof Double) return double.class;
            if(value instanceof List) return List.class;
            if(value instanceof Map) return Map.class;
            if(value instanceof Set) return Set.class;
            if(value instanceof Bundle) return Bundle.class;
            if(value instanceof Parcelable) return Parcelable.class;
            if(value instanceof Serializable) return Serializable.class;
        }
        // Any other declared type, or a value matching no test (null included), comes back
        // unchanged.
        return type;
    }

    @Override
    public TypeValuePair read(Parcel in, Class valueType) {
        if(in.readInt() == 0) {
            return TypeValuePair.empty();
        }
        String name = in.readString();
        int count = in.readInt();
        // Count 0 covers both a scalar and an empty array; the second Class, written only for
        // empty arrays, supplies the component type.
        if(count == 0) {
            Class<?> type = (Class<?>) in.readSerializable();
            if(type.isArray()) {
                Class<?> compType = (Class<?>) in.readSerializable();
                Object array = Array.newInstance(compType, 0);
                return TypeValuePair.create(type, array, name);
            } else {
                return TypeValuePair.create(type,
                        ParcelFactory.getInstance().readValue(in, type), name);
            }
        } else {
            Class<?> arrayType = (Class<?>) in.readSerializable();
            // Each element has its own class tag, so an Object[] can hold mixed types.
            Object array = Array.newInstance(arrayType.getComponentType(), count);
            for(int i=0; i<count; i++) {
                Class<?> type = (Class<?>) in.readSerializable();
                Array.set(array, i, ParcelFactory.getInstance().readValue(in, type));
            }
            return  TypeValuePair.create(arrayType, array, name);
        }
    }

    @Override
    public void write(Parcel out, Class valueType, TypeValuePair value,int flags) {
        // A null valueType is written as the empty marker, which read turns into
        // TypeValuePair.empty().
        if(valueType == null) {
            out.writeInt(0);
            return;
        }
        Class valueClass = value.getValueType();
        Object valueData = value.getValue();
        if(valueData == null) {
            out.writeInt(0);
            return;
        }
        //Object.class类型需要自己找到具体的类型，这样写出真实类型的序列化Class
        if(valueClass == null) {
            valueClass = getValueClass(valueData.getClass(), valueData);
        }

        if(valueClass == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(1);
        out.writeString(value.getName());
        if(!valueClass.isArray()) {
            out.writeInt(0);
            // A declared Object.class is resolved against the value, so the tag names the concrete
            // type the reader needs.
            Class actualClass = getValueClass(valueClass, value.getValue());
            out.writeSerializable(actualClass);
            ParcelFactory.getInstance().writeValue(out, actualClass, valueData, flags);
        } else {
            int count = Array.getLength(valueData);
            out.writeInt(count);
            out.writeSerializable(valueClass);
            if(count == 0) {
                out.writeSerializable(valueClass.getComponentType());
            }
            for(int i=0; i<count; i++) {
                Object data = Array.get(valueData, i);
                // Null elements take the component type, so a null in a String[] is tagged
                // String.class.
                Class elementClass = getValueClass(data == null ? valueClass.getComponentType() : data.getClass(), data);
                out.writeSerializable(elementClass);
                ParcelFactory.getInstance().writeValue(out, elementClass, data, flags);
            }
        }
    }
}
