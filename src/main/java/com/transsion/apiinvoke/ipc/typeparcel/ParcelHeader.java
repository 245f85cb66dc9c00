/*
 * Version-and-extras preamble for parcelled values, written as an int version, an int count, then
 * count key/value string pairs, and read back in that same order. A header built with new carries
 * VERSION 2; empty() marks data that arrived without a header.
 */
package com.transsion.apiinvoke.ipc.typeparcel;

import android.os.Parcel;

import com.transsion.apiinvoke.common.ApiInvokeLog;

import java.util.HashMap;
import java.util.Map;

public final class ParcelHeader {

    public static final int VERSION = 2;

    private int version = VERSION;
    private HashMap<String, String> extras = new HashMap<>();

    public static ParcelHeader empty() {
        ParcelHeader wrapper = new ParcelHeader();
        // Version 1 stands for data written with no header at all, as AbstractTypeParcel uses for
        // old-version input.
        wrapper.version = 1;
        return wrapper;
    }

    static ParcelHeader readParcelHeader(Parcel parcel) {
        ParcelHeader header = new ParcelHeader();
        header.version = parcel.readInt();
        int size = parcel.readInt();
        // A zero or negative count yields a header with no extras and no further reads from the
        // parcel.
        if (size <= 0) {
            return header;
        }
        for (int i = 0; i < size; i++) {
            String key = parcel.readString();
            String value = parcel.readString();
            header.extras.put(key, value);
        }
        return header;
    }

    public void addHeader(String key, String value) {
        extras.put(key, value);
        ApiInvokeLog.logInfo("ParcelHeader", "addHeader : key " + key + " header " + value);
    }

    public HashMap<String, String> extras() {
        return extras;
    }

    public String getExtra(String key) {
        return extras.get(key);
    }

    public void removeHeader(String key) {
        extras.remove(key);
        ApiInvokeLog.logInfo("ParcelHeader", "removeHeader : key " + key);
    }

    public int version() {
        return version;
    }

    void writeParcelHeader(Parcel parcel, ParcelHeader header) {
        parcel.writeInt(header.version());
        HashMap<String, String> extras = header.extras();
        // An empty map is written as a zero count, which readParcelHeader turns back into an empty
        // extras map.
        if (extras == null || extras.isEmpty()) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(extras.size());
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                parcel.writeString(entry.getKey());
                parcel.writeString(entry.getValue());
            }
        }
    }
}
