package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import app.channel2.PathChain;

public class ParcelInvokeChain implements Parcelable {

    private final PathChain chain;

    public ParcelInvokeChain(PathChain chain) {
        this.chain = chain;
    }

    public PathChain getChain() {
        return chain;
    }

    protected ParcelInvokeChain(Parcel in) {
        chain = (PathChain) in.readSerializable();
    }

    public static final Creator<ParcelInvokeChain> CREATOR = new Creator<ParcelInvokeChain>() {
        @Override
        public ParcelInvokeChain createFromParcel(Parcel in) {
            return new ParcelInvokeChain(in);
        }

        @Override
        public ParcelInvokeChain[] newArray(int size) {
            return new ParcelInvokeChain[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(chain);
    }
}
