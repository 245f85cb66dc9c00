/*
 * Carries an ApiResponse, or any subclass, between processes. The runtime class of the response is
 * written as a Serializable token, with ApiResponse.class used when the response is null, and
 * ParcelFactory then writes the body under that class. Reading mirrors this: first the token, then
 * ParcelFactory.readValue with that token, and the result is cast to T.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.apiinvoke.invoke.ApiResponse;

import app.parcel.ParcelFactory;

public class ParcelResponse<T extends ApiResponse> implements Parcelable {

    private T response;

    public ParcelResponse(T response) {
        this.response = response;
    }

    public T getResponse() {
        return response;
    }

    @SuppressWarnings("unchecked")
    protected ParcelResponse(Parcel in) {
        // T is erased at runtime, so this cast does not check the type; the actual class comes
        // from the token written by writeToParcel.
        Class<T> type = (Class<T>) in.readSerializable();
        response = (T) ParcelFactory.getInstance().readValue(in, type);
    }

    public static final Creator<ParcelResponse> CREATOR = new Creator<ParcelResponse>() {

        @Override
        public ParcelResponse createFromParcel(Parcel in) {
            return new ParcelResponse(in);
        }

        @Override
        public ParcelResponse[] newArray(int size) {
            return new ParcelResponse[size];
        }
    };


    @Override
    public int describeContents() {
        return 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Class<? extends ApiResponse> type = response == null ? ApiResponse.class : response.getClass();
        out.writeSerializable(type);
        ParcelFactory.getInstance().writeValue(out, type, response, flags);
    }
}
