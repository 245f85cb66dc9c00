/*
 * Base for ITypeParcel implementations that frame each value with a ParcelHeader: writeToParcel
 * always writes a header before the subclass payload, while readFormParcel reads one only when
 * hasDescribeContents says the incoming data carries it, otherwise substituting a version-1 empty
 * header. Subclasses supply readParcel and writeParcel and may add extras through
 * initParcelHeader.
 */
package com.transsion.apiinvoke.ipc.typeparcel;

import android.os.Parcel;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.ipc.ITypeParcel;

public abstract class AbstractTypeParcel<T> implements ITypeParcel<T> {

    private static final String TAG = "AbstractTypeParcel";

    /**
     * Defaults to false, so incoming data is treated as old-version with no header; the read side
     * must consume a header exactly when the writer put one, or the payload read starts at the
     * wrong position.
     */
    protected boolean hasDescribeContents(Parcel parcel) {
        return false;
    }

    protected void initParcelHeader(ParcelHeader header) {

    }

    @Override
    public T readFormParcel(Parcel parcel, Class type) {
        ParcelHeader header;
        if (hasDescribeContents(parcel)) {
            header = readHeader(parcel);
            ApiInvokeLog.logInfo(TAG, "readFormParcel, readHeader " + type.getName());
        } else {
            header = ParcelHeader.empty();
            ApiInvokeLog.logInfo(TAG, "readFormParcel, oldVersion " + type.getName());
        }
        return readParcel(parcel, type, header);
    }

    /**
     * read the value from the parcel, after the header.
     */
    abstract T readParcel(Parcel parcel, Class type, ParcelHeader header);

    protected ParcelHeader readHeader(Parcel parcel) {
        return ParcelHeader.readParcelHeader(parcel);
    }

    protected void writeHeader(Parcel parcel, ParcelHeader wrapper) {
        wrapper.writeParcelHeader(parcel, wrapper);
    }

    @Override
    public void writeToParcel(Parcel parcel, Class type, T value, int flags) {
        ParcelHeader header = new ParcelHeader();
        initParcelHeader(header);
        writeHeader(parcel, header);
        ApiInvokeLog.logInfo(TAG, "writeToParcel, writeHeader " + type.getName());
        writeParcel(parcel, type, value, flags);
    }

    /**
     * write the value to the parcel, after the header.
     */
    abstract void writeParcel(Parcel parcel, Class type, T value, int flags);
}
