/*
 * Transports a TransformData subclass through a Parcel in two steps. First the data's runtime
 * class, or TransformData.class when data is null, is written as a Serializable. Then
 * ParcelFactory writes the body under that class. The Parcel constructor reads in the same order,
 * and getData returns the rebuilt value. Unlike the request and response wrappers,
 * describeContents reports 0.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.apiinvoke.invoke.TransformData;

import app.parcel.ParcelFactory;

public class ParcelTransformData<T extends TransformData> implements Parcelable {

    T data;

    public ParcelTransformData(T data) {
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    protected ParcelTransformData(Parcel in) {
        Class<T> type = (Class<T>) in.readSerializable();
        data = (T) ParcelFactory.getInstance().readValue(in, type);
    }

    public T getData() {
        return data;
    }

    public static final Creator<ParcelTransformData> CREATOR = new Creator<ParcelTransformData>() {
        @Override
        public ParcelTransformData createFromParcel(Parcel in) {
            return new ParcelTransformData(in);
        }

        @Override
        public ParcelTransformData[] newArray(int size) {
            return new ParcelTransformData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writing a token even for null data keeps the read side in step, since the constructor
        // always reads a class before the body.
        Class<? extends TransformData> type = data != null ? data.getClass() : TransformData.class;
        out.writeSerializable(type);
        ParcelFactory.getInstance().writeValue(out, type, data, flags);
    }
}
