package com.transsion.apiinvoke.ipc;

import android.os.Parcel;

/** Reads and writes values of one type in a Parcel. */
public interface ITypeParcel<T> {
    /**
     * Must read exactly what writeToParcel wrote for the same type, in the same order, or later
     * reads from the Parcel go out of step.
     */
    T readFormParcel(Parcel parcel, Class type);

    void writeToParcel(Parcel parcel, Class type, T value, int flags);
}
