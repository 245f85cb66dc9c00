/*
 * Wraps an ordered map from string keys to TypeValuePair entries so it can cross a Binder as a
 * Parcelable. writeToParcel writes the Map class token and then passes the map to ParcelFactory.
 * The Parcel constructor reads that token back and asks ParcelFactory to rebuild the map, so both
 * sides must keep this two-step order.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

import com.transsion.apiinvoke.invoke.TypeValuePair;
import app.parcel.ParcelFactory;

@SuppressWarnings("rawtypes")
public class CommonParcelable<T> implements Parcelable {

    /**
     * LinkedHashMap keeps entries in insertion order; the Parcel constructor replaces it with
     * whatever map ParcelFactory returns.
     */
    private Map<String, TypeValuePair> values = new LinkedHashMap<>();

    public CommonParcelable() {
    }

    public static final Creator<CommonParcelable> CREATOR = new Creator<CommonParcelable>() {
        @Override
        public CommonParcelable createFromParcel(Parcel in) {
            return new CommonParcelable(in);
        }

        @Override
        public CommonParcelable[] newArray(int size) {
            return new CommonParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The class token goes first so the reader knows which type to pass to
        // ParcelFactory.readValue before it reads the body.
        out.writeSerializable(Map.class);
        ParcelFactory.getInstance().writeValue(out, Map.class, values, flags);
    }

    @SuppressWarnings("unchecked")
    protected CommonParcelable(Parcel in) {
        Class type = (Class) in.readSerializable();
        values = (Map<String, TypeValuePair>) ParcelFactory.getInstance().readValue(in, type);
    }
}
