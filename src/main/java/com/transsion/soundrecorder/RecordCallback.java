/*
 * Binder callback for recording progress and state changes, with both ends of the call.
 * CallbackStub receives transactions 1 and 2, reads their arguments in the order the proxy writes
 * them, and calls the abstract methods. asInterface turns a received binder into a RecordCallback:
 * it returns the same-process object directly and otherwise wraps the binder in CallbackProxy,
 * which parcels each call and sends it synchronously. Both sides must use the same descriptor
 * string, which differs from the interface's own name.
 */
package com.transsion.soundrecorder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RecordCallback extends IInterface {

    void onProgress(float progress, long recordTime) throws RemoteException;

    void onStateChanged(int recordState) throws RemoteException;

    abstract class CallbackStub extends Binder implements RecordCallback {

        public CallbackStub() {
            // This descriptor must match the one the proxy writes, or enforceInterface rejects the
            // call.
            this.attachInterface(this, "com.transsion.soundrecorder.IRecordCallBack");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.transsion.soundrecorder.IRecordCallBack");
                    // Arguments are read float first, then long, matching the proxy's write order.
                    onProgress(data.readFloat(), data.readLong());
                    reply.writeNoException();
                    return true;

                case 2:
                    data.enforceInterface("com.transsion.soundrecorder.IRecordCallBack");
                    onStateChanged(data.readInt());
                    reply.writeNoException();
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Cast an IBinder object into an RecordCallback interface,
         * generating a proxy if needed.
         */
        public static RecordCallback asInterface(IBinder obj) {
            // A null binder gives a null callback rather than a proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface("com.transsion.soundrecorder.IRecordCallBack");
            // When the binder belongs to this process, the local implementation is returned as-is,
            // so its calls skip parceling.
            if (((iin != null) && (iin instanceof RecordCallback))) {
                return ((RecordCallback) iin);
            }
            // Otherwise each call is sent across the binder by a new proxy.
            return new CallbackProxy(obj);
        }

        /**
         * Returns the default implementation used when a remote call is not handled.
         */
        public static RecordCallback getDefaultImpl() {
            // Null until some caller assigns CallbackProxy.defaultImpl, which is shared by every
            // proxy.
            return CallbackProxy.defaultImpl;
        }

        private static class CallbackProxy implements RecordCallback {

            CallbackProxy(IBinder remote) {
                mRemote = remote;
            }

            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Used only when transact returns false; while it stays null, such a failure falls
             * through to readException.
             */
            public static RecordCallback defaultImpl;

            @Override
            public void onProgress(float progress, long recordTime) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.transsion.soundrecorder.IRecordCallBack");
                    _data.writeFloat(progress);
                    _data.writeLong(recordTime);
                    // Flag 0 makes the call synchronous, so it blocks until the receiving side has
                    // written its reply.
                    boolean _status = mRemote.transact(1, _data, _reply, 0);
                    // A false status with a default implementation set hands the call to that
                    // implementation and skips the reply.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onProgress(progress, recordTime);
                        return;
                    }
                    // Rethrows any exception the receiving side wrote into the reply header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStateChanged(int recordState) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.transsion.soundrecorder.IRecordCallBack");
                    _data.writeInt(recordState);
                    // Code 2 maps to onStateChanged in the stub's switch.
                    boolean _status = mRemote.transact(2, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onStateChanged(recordState);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
