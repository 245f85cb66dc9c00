/*
 * Carries an InvokeChain across a Binder using Java serialization. writeToParcel writes the chain
 * with writeSerializable, and the Parcel constructor reads that single object back and casts it.
 * The chain is final and set once, either by the caller or from the parcel.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.apiinvoke.invoke.InvokeChain;

public class ParcelInvokeChain implements Parcelable {

    private final InvokeChain chain;

    public ParcelInvokeChain(InvokeChain chain) {
        this.chain = chain;
    }

    public InvokeChain invokeChain() {
        return chain;
    }

    protected ParcelInvokeChain(Parcel in) {
        // Reads the one object that writeToParcel wrote; the cast needs the stored object to be an
        // InvokeChain, or null if null was written.
        chain = (InvokeChain) in.readSerializable();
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
