/*
 * Parcelable wrapper for a PublishData value whose body is handled by ParcelFactory. The writer
 * always records PublishData.class as the type token rather than the runtime class, and the reader
 * rebuilds the value through whatever token it finds. The no-argument constructor leaves data null
 * until a value is read from a parcel.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelFactory;

import com.transsion.apiinvoke.subscribe.PublishData;

public class ParcelPublishData implements Parcelable {

    private PublishData data;

    public ParcelPublishData(PublishData data) {
        this.data = data;
    }

    public ParcelPublishData() {
    }

    public PublishData getPublishData() {
        return data;
    }

    @SuppressWarnings("unchecked")
    protected ParcelPublishData(Parcel in) {
        Class<PublishData> type = (Class<PublishData>) in.readSerializable();
        data = (PublishData) ParcelFactory.getInstance().readValue(in, type);
    }

    public static final Creator<ParcelPublishData> CREATOR = new Creator<ParcelPublishData>() {

        @Override
        public ParcelPublishData createFromParcel(Parcel in) {
            return new ParcelPublishData(in);
        }

        @Override
        public ParcelPublishData[] newArray(int size) {
            return new ParcelPublishData[size];
        }
    };


    @Override
    public int describeContents() {
        // Returns 1, the value of Parcelable.CONTENTS_FILE_DESCRIPTOR, so this parcel reports that
        // it holds a file descriptor.
        return 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The token is the fixed PublishData.class, so the body is written and read through the
        // base type, not through the value's own subclass.
        out.writeSerializable(PublishData.class);
        ParcelFactory.getInstance().writeValue(out, PublishData.class, data, flags);
    }
}
