/*
 * A MatrixCursor whose extras carry one IBinder, wrapped in a Parcelable so that it can sit in a
 * Bundle. The constructor stores the wrapper, and getExtras returns that same bundle. The nested
 * class writes and reads the binder as a strong binder when the bundle is parcelled.
 */
package com.transsion.kolun.ralrarix.common;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cursor that hands a binder to the querying process: the binder travels in the extras under
 * "binder", wrapped in a BinderParcelable.
 */
public class BinderCursor extends MatrixCursor {
    private final Bundle mExtras = new Bundle();

    public BinderCursor(String[] columnNames, IBinder binder) {
        super(columnNames);
        // With a null binder the key is simply absent, so readers must allow for there being no
        // "binder" entry.
        if (binder != null) {
            mExtras.putParcelable("binder", new BinderParcelable(binder));
        }
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }

    public static class BinderParcelable implements Parcelable {
        public IBinder mBinder;

        public BinderParcelable(IBinder binder) {
            mBinder = binder;
        }

        /**
         * Used only through CREATOR, it reads back what writeToParcel wrote: one strong binder.
         */
        protected BinderParcelable(Parcel in) {
            mBinder = in.readStrongBinder();
        }

        public static final Creator<BinderParcelable> CREATOR = new Creator<BinderParcelable>() {
            @Override
            public BinderParcelable createFromParcel(Parcel in) {
                return new BinderParcelable(in);
            }

            @Override
            public BinderParcelable[] newArray(int size) {
                return new BinderParcelable[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStrongBinder(mBinder);
        }
    }
}
