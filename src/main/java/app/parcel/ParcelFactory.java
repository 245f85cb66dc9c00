/*
 * Marshals values to and from an Android Parcel by choosing a converter from the value's class, so
 * objects, arrays and collections go through one call. A single lazily created instance holds a
 * class-to-converter map filled in its constructor; writeValue and readValue frame each value with
 * a presence int and hand the payload to the converter getConverter picks. Arrays and
 * primitive-like types use two fixed converters; other classes go through the map by exact class,
 * then by supertype. writeValue writes no type tag, so readValue must be given the class used when
 * writing.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.TypeValuePair;
import com.transsion.apiinvoke.subscribe.PublishData;
import parcel.codec.ResultCodec;
import parcel.codec.ErrorResultCodec;
import parcel.codec.BinderCodec;
import parcel.codec.BundleCodec;
import parcel.codec.InterfaceCodec;
import parcel.codec.MatcherCodec;
import parcel.codec.TypedValueCodec;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParcelFactory {
    /**
     * Built on the first getInstance call; static lookups also go through getInstance, so the map
     * exists before any converter is chosen.
     */
    private static ParcelFactory instance;
    /**
     * Stateless converters returned before the map is consulted; they dispatch through the static
     * helpers below.
     */
    private ParcelConverter primitiveConverter = new PrimitiveConverter();
    private ParcelConverter arrayConverter = new ArrayConverter();
    /**
     * Keyed by exact class. The supertype fallbacks in getConverter look up fixed keys here, so
     * dropping one of those entries makes matching types resolve to null.
     */
    private final Map<Class, ParcelConverter> converters = new HashMap<Class, ParcelConverter>();

    /**
     * First match wins: arrays, then the primitive list, then an exact entry, then the supertype
     * checks in the order written. Example: a TreeMap is not a HashMap, LinkedHashMap, Hashtable,
     * List or Parcelable, so it resolves to the Serializable converter; a LinkedList matches List.
     * Returns null when nothing matches; type must be non-null.
     */
    private static ParcelConverter getConverter(Class type) {
        ParcelFactory instance = getInstance();
        if (type.isArray()) return instance.arrayConverter;
        if (primitiveTypes.indexOf(type) != -1) return instance.primitiveConverter;
        ParcelConverter converter = instance.converters.get(type);
        if (converter != null) return converter;
        if (isAssignable(type, HashMap.class)) return instance.converters.get(HashMap.class);
        if (isAssignable(type, LinkedHashMap.class)) return instance.converters.get(LinkedHashMap.class);
        if (isAssignable(type, Hashtable.class)) return instance.converters.get(Hashtable.class);
        if (isAssignable(type, ArrayList.class) || isAssignable(type, List.class))
            return instance.converters.get(ArrayList.class);
        if (isAssignable(type, Parcelable.class))
            return instance.converters.get(Parcelable.class);
        if (isAssignable(type, Serializable.class))
            return instance.converters.get(Serializable.class);
        // A class that is both an IBinder and an IInterface goes through the interface converter;
        // pure binders use the binder converter.
        boolean binder = isAssignable(type, IBinder.class);
        boolean iInterface = isAssignable(type, IInterface.class);
        if (binder && iInterface) return instance.converters.get(IInterface.class);
        if (binder) return instance.converters.get(IBinder.class);
        if (iInterface) return instance.converters.get(IInterface.class);
        return null;
    }

    /**
     * Creates the instance on first use, checking again inside the class lock before constructing.
     */
    public static ParcelFactory getInstance() {
        if (instance == null) {
            synchronized (ParcelFactory.class) {
                if (instance == null) {
                    instance = new ParcelFactory();
                }
            }
        }
        return instance;
    }

    private ParcelFactory() {
        register(HashMap.class, new HashMapConverter());
        register(LinkedHashMap.class, new LinkedHashMapConverter());
        register(Hashtable.class, new HashtableConverter());
        register(ArrayList.class, new ListConverter());
        // Must follow the ArrayList registration, since it reuses that entry; earlier the lookup
        // would store null.
        register(List.class, converters.get(ArrayList.class));
        register(Parcelable.class, new ParcelableConverter());
        register(Serializable.class, new SerializableConverter());
        register(ApiRequest.class, new ResultCodec());
        register(ApiResponse.class, new ErrorResultCodec());
        register(TypeValuePair.class, new TypedValueCodec());
        register(Bundle.class, new BundleCodec());
        register(IBinder.class, new BinderCodec());
        register(IInterface.class, new InterfaceCodec());
        register(PublishData.class, new MatcherCodec());
    }

    /**
     * Replaces any converter stored for that exact class. It has no effect on arrays or
     * primitive-list classes, which getConverter resolves before the map.
     */
    public synchronized void register(Class type, ParcelConverter converter) {
        converters.put(type, converter);
    }

    /**
     * Consumes the presence int from writeValue; 0 means null. With no matching converter only
     * that int is consumed and null is returned, matching a write that emitted just the marker.
     */
    public synchronized Object readValue(Parcel source, Class type) {
        int hasValue = source.readInt();
        if (hasValue == 0) return null;
        ParcelConverter converter = getConverter(type);
        if (converter != null) {
            return converter.read(source, type);
        }
        return null;
    }

    /**
     * A null value writes 0 and nothing else; otherwise 1 precedes the payload. A null type falls
     * back to the runtime class, which the reader must then pass. With no converter the 1 is left
     * without a payload.
     */
    public synchronized void writeValue(Parcel dest, Class type, Object value, int flags) {
        if (value == null) {
            dest.writeInt(0);
            return;
        }
        dest.writeInt(1);
        if (type == null) type = value.getClass();
        ParcelConverter converter = getConverter(type);
        if (converter != null) {
            converter.write(dest, type, value, flags);
        }
    }

    /**
     * Position is the wire format: readPrimitive and writePrimitive switch on indexOf, each
     * primitive at an even index followed by its boxed form. Example: Long.class is index 3, which
     * reads and writes a long. Inserting an entry shifts later cases, so both switches must change
     * with it.
     */
    private static final List<Class> primitiveTypes;

    static {
        primitiveTypes = new ArrayList<Class>();
        primitiveTypes.add(int.class);
        primitiveTypes.add(Integer.class);
        primitiveTypes.add(long.class);
        primitiveTypes.add(Long.class);
        primitiveTypes.add(float.class);
        primitiveTypes.add(Float.class);
        primitiveTypes.add(double.class);
        primitiveTypes.add(Double.class);
        primitiveTypes.add(byte.class);
        primitiveTypes.add(Byte.class);
        primitiveTypes.add(String.class);
        primitiveTypes.add(Bundle.class);
    }

    private static boolean isAssignable(Class cls0, Class cls1) {
        if (cls0 == null || cls1 == null) return false;
        return cls1.isAssignableFrom(cls0);
    }

    /**
     * Primitive and boxed indexes read the same Parcel value and return it boxed, e.g. index 0
     * yields an Integer. An index of -1 or above 11 logs a warning and returns null without
     * consuming data.
     */
    private static Object readPrimitive(Parcel source, int typeIndex) {
        switch (typeIndex) {
            case 0:
            case 1:
                return source.readInt();
            case 2:
            case 3:
                return source.readLong();
            case 4:
            case 5:
                return source.readFloat();
            case 6:
            case 7:
                return source.readDouble();
            case 8:
            case 9:
                return source.readByte();
            case 10:
                return source.readString();
            case 11:
                return source.readBundle();
            default:
                Log.w("TypeParcelFactor", "readPrimitiveType not support");
                break;
        }
        return null;
    }

    /**
     * The casts unbox, so the value must be the boxed type of its index: an Integer under
     * Long.class throws ClassCastException rather than widening. Unsupported indexes write
     * nothing.
     */
    private static void writePrimitive(Parcel dest, Object value, int typeIndex) {
        switch (typeIndex) {
            case 0:
            case 1:
                dest.writeInt((int) value);
                break;
            case 2:
            case 3:
                dest.writeLong((long) value);
                break;
            case 4:
            case 5:
                dest.writeFloat((float) value);
                break;
            case 6:
            case 7:
                dest.writeDouble((double) value);
                break;
            case 8:
            case 9:
                dest.writeByte((byte) value);
                break;
            case 10:
                dest.writeString((String) value);
                break;
            case 11:
                dest.writeBundle((Bundle) value);
                break;
            default:
                Log.w("TypeParcelFactor", "writePrimitiveType not support");
                break;
        }
    }

    /**
     * The index comes from the same list lookup getConverter matched on, so through getConverter
     * it is never -1.
     */
    private static class PrimitiveConverter implements ParcelConverter {
        @Override
        public Object read(Parcel source, Class type) {
            return readPrimitive(source, primitiveTypes.indexOf(type));
        }

        @Override
        public void write(Parcel dest, Class type, Object value, int flags) {
            writePrimitive(dest, value, primitiveTypes.indexOf(type));
        }
    }

    /**
     * Layout: length, component class as a serialized Class, then each element as a presence int
     * plus its payload. Example: int[]{5, 7} writes 2, int.class, 1, 5, 1, 7. Nested arrays
     * recurse through getConverter.
     */
    private static class ArrayConverter implements ParcelConverter {
        @Override
        public Object read(Parcel source, Class type) {
            int length = source.readInt();
            // The component class comes from the stream, so the type argument is not used when
            // reading.
            Class cType = (Class) source.readSerializable();
            Object target = Array.newInstance(cType, length);
            ParcelConverter converter = getConverter(cType);
            for (int i = 0; i < length; i++) {
                // Elements flagged 0 keep the array default, null or zero. With no converter the
                // writer emitted no flags, so none are read and every entry stays default.
                if (converter != null && source.readInt() != 0) {
                    Object element = converter.read(source, cType);
                    Array.set(target, i, element);
                }
            }
            return target;
        }

        @Override
        public void write(Parcel dest, Class type, Object value, int flags) {
            int length = Array.getLength(value);
            dest.writeInt(length);
            // writeValue always passes a type; the null branch serves direct calls.
            Class cType = type == null ? value.getClass() : type;
            cType = cType.getComponentType();
            dest.writeSerializable(cType);
            ParcelConverter converter = getConverter(cType);
            Object item;
            for (int i = 0; i < length; i++) {
                item = Array.get(value, i);
                // Without a converter nothing is written per element, which the reader mirrors by
                // reading none.
                if (converter != null) {
                    if (item == null) {
                        dest.writeInt(0);
                        continue;
                    }
                    dest.writeInt(1);
                    // Class.cast rejects boxed values for primitive component types
                    converter.write(dest, cType, cType.isPrimitive() ? item : cType.cast(item), flags);
                }
            }
        }
    }

    /**
     * Map converters delegate to Parcel.writeMap and readMap, which encode keys and values with
     * Parcel's generic value encoding; reading fills a fresh map of the converter's own class, and
     * this class's loader resolves Parcelable entries.
     */
    private static class HashMapConverter implements ParcelConverter<HashMap> {
        @Override
        public HashMap read(Parcel source, Class type) {
            HashMap map = new HashMap();
            source.readMap(map, getClass().getClassLoader());
            return map;
        }

        @Override
        public void write(Parcel dest, Class type, HashMap value, int flags) {
            //noinspection unchecked
            dest.writeMap(value);
        }
    }

    /**
     * Reading into a LinkedHashMap keeps entries in the order they were written.
     */
    private static class LinkedHashMapConverter implements ParcelConverter<LinkedHashMap> {
        @Override
        public LinkedHashMap read(Parcel source, Class type) {
            LinkedHashMap map = new LinkedHashMap();
            source.readMap(map, getClass().getClassLoader());
            return map;
        }

        @Override
        public void write(Parcel dest, Class type, LinkedHashMap value, int flags) {
            //noinspection unchecked
            dest.writeMap(value);
        }
    }

    private static class HashtableConverter implements ParcelConverter<Hashtable> {
        @Override
        public Hashtable read(Parcel source, Class type) {
            Hashtable map = new Hashtable();
            source.readMap(map, getClass().getClassLoader());
            return map;
        }

        @Override
        public void write(Parcel dest, Class type, Hashtable value, int flags) {
            //noinspection unchecked
            dest.writeMap(value);
        }
    }

    /**
     * Reads always yield an ArrayList, whatever List class was written; elements use Parcel's
     * generic value encoding.
     */
    private static class ListConverter implements ParcelConverter<List> {
        @Override
        public List read(Parcel source, Class type) {
            List list = new ArrayList();
            source.readList(list, getClass().getClassLoader());
            return list;
        }

        @Override
        public void write(Parcel dest, Class type, List value, int flags) {
            //noinspection unchecked
            dest.writeList(value);
        }
    }

    /**
     * writeParcelable records the class name, and reading resolves it with this class's loader, so
     * type is ignored.
     */
    private static class ParcelableConverter implements ParcelConverter<Parcelable> {
        @Override
        public Parcelable read(Parcel source, Class type) {
            return source.readParcelable(getClass().getClassLoader());
        }

        @Override
        public void write(Parcel dest, Class type, Parcelable value, int flags) {
            dest.writeParcelable(value, flags);
        }
    }

    /**
     * Uses Java serialization through the Parcel, so every object in the value's graph must be
     * serializable for the write to succeed.
     */
    private static class SerializableConverter implements ParcelConverter<Serializable> {
        @Override
        public Serializable read(Parcel source, Class type) {
            return source.readSerializable();
        }

        @Override
        public void write(Parcel dest, Class type, Serializable value, int flags) {
            dest.writeSerializable(value);
        }
    }
}
