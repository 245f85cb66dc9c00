/*
 * Carries one response over Binder: the Proxy sends code 1 with an optional ParcelResponse behind
 * a 1/0 flag, and the Stub reads it back and calls response. The call is synchronous and rethrows
 * on the caller's side any exception written into the reply.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that carries the answer of a remote call back to the caller.
 */
public interface IRemoteCallback extends IInterface {
    void response(ParcelResponse response) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteCallback {
        private static final String DESCRIPTOR = "com.transsion.apiinvoke.ipc.IRemoteCallback";

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface find this object for
            // callers in its own process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from this process yields the Stub itself; any other is wrapped in a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemoteCallback) {
                return (IRemoteCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface(DESCRIPTOR);
                // A zero flag hands null to response, so implementations must cope with a missing
                // response.
                response(data.readInt() != 0 ? ParcelResponse.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                return true;
            }
            // Every code but 1 goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void response(ParcelResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (response != null) {
                        data.writeInt(1);
                        response.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Synchronous transact: the caller waits until response has run on the other
                    // side, and readException rethrows what it wrote.
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
