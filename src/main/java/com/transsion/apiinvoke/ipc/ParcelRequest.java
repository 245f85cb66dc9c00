/*
 * Parcelable wrapper for an ApiRequest or any subclass. The writer records the request's runtime
 * class, or ApiRequest.class when the request is null, and lets ParcelFactory write the body under
 * that class. The reader reads the class token first and asks ParcelFactory for a value of that
 * class, so subclass fields are handled through their own type.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.apiinvoke.invoke.ApiRequest;

import app.parcel.ParcelFactory;

public class ParcelRequest<T extends ApiRequest> implements Parcelable {

    T request;

    public ParcelRequest(T request) {
        this.request = request;
    }

    public T getRequest() {
        return request;
    }

    @SuppressWarnings("unchecked")
    protected ParcelRequest(Parcel in) {
        Class<T> type = (Class<T>) in.readSerializable();
        request = (T) ParcelFactory.getInstance().readValue(in, type);
    }

    public static final Creator<ParcelRequest> CREATOR = new Creator<ParcelRequest>() {

        @Override
        public ParcelRequest createFromParcel(Parcel in) {
            return new ParcelRequest(in);
        }

        @Override
        public ParcelRequest[] newArray(int size) {
            return new ParcelRequest[size];
        }
    };


    @Override
    public int describeContents() {
        return 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // getClass keeps the subclass type. The null case still writes a token, so the reader
        // always finds one before the body.
        Class<? extends ApiRequest> type = request != null ? request.getClass() : ApiRequest.class;
        out.writeSerializable(type);
        ParcelFactory.getInstance().writeValue(out, type, request, flags);
    }
}
