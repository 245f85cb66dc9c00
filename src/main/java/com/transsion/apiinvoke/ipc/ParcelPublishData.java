package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelFactory;

import subscribe.PublishedData;

public class ParcelPublishData implements Parcelable {

    private PublishedData data;

    public ParcelPublishData(PublishedData data) {
        this.data = data;
    }

    public ParcelPublishData() {
    }

    public PublishedData getData() {
        return data;
    }

    @SuppressWarnings("unchecked")
    protected ParcelPublishData(Parcel in) {
        Class<PublishedData> type = (Class<PublishedData>) in.readSerializable();
        data = (PublishedData) ParcelFactory.getInstance().readValue(in, type);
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
        return 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(PublishedData.class);
        ParcelFactory.getInstance().writeValue(out, PublishedData.class, data, flags);
    }
}
