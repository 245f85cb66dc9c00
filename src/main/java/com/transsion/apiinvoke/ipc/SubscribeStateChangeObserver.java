/*
 * Carries subscriber-count changes over Binder: the Proxy sends code 1 with an optional publisher
 * behind a 1/0 flag and then the count, and the Stub reads both back in that order and calls
 * onSubscribeChange. The call is synchronous and rethrows on the caller's side any exception
 * written into the reply.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder the subscribe center calls when the subscriber count of a publisher changes.
 */
public interface SubscribeStateChangeObserver extends IInterface {
    void onSubscribeChange(ParcelPublisher publisher, int subCount) throws RemoteException;

    abstract class Stub extends Binder implements SubscribeStateChangeObserver {
        private static final String DESCRIPTOR = "com.transsion.apiinvoke.ipc.SubscribeStateChangeObserver";

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface return this object to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static SubscribeStateChangeObserver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In-process binders give the Stub itself, so no parcels are built; other binders are
            // wrapped in a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof SubscribeStateChangeObserver) {
                return (SubscribeStateChangeObserver) local;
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
                // The publisher comes first behind its presence flag and the count follows;
                // reading them in another order would take the flag as the count.
                ParcelPublisher publisher = data.readInt() != 0 ? ParcelPublisher.CREATOR.createFromParcel(data) : null;
                onSubscribeChange(publisher, data.readInt());
                reply.writeNoException();
                return true;
            }
            // Every code but 1 goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements SubscribeStateChangeObserver {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onSubscribeChange(ParcelPublisher publisher, int subCount) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (publisher != null) {
                        data.writeInt(1);
                        publisher.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The count goes after the publisher, the order the stub reads in.
                    data.writeInt(subCount);
                    // Flags 0 make this block until onSubscribeChange has run on the other side.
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
