/*
 * Carries the two connection callbacks over Binder: the Proxy sends code 1 with an optional Bundle
 * and the service binder, or code 2 with the channel name, and the Stub reads them back in that
 * order and calls onConnected or onDisconnected. Each call is synchronous and rethrows on the
 * caller's side any exception written into the reply.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder the bus calls back when the service of a channel is connected to the client, or lost.
 */
public interface IRemoteAPIConnection extends IInterface {
    void onConnected(Bundle extra, ICommonServiceInterface service) throws RemoteException;

    void onDisconnected(String channelName) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteAPIConnection {
        private static final String DESCRIPTOR = "com.transsion.apiinvoke.ipc.IRemoteAPIConnection";

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface find this object for
            // callers in its own process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteAPIConnection asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Same-process binders give this Stub, so calls skip parceling; others are wrapped in
            // a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemoteAPIConnection) {
                return (IRemoteAPIConnection) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Each case checks the token itself, so an unknown code reaches Binder's
                    // default handling without reading any data.
                    data.enforceInterface(DESCRIPTOR);
                    // The flag written by the proxy decides between null and a Bundle read from
                    // the parcel.
                    Bundle extra = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    // The service arrives as a binder, read after the Bundle, and is turned into
                    // an ICommonServiceInterface before the callback runs.
                    onConnected(extra, ICommonServiceInterface.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onDisconnected(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRemoteAPIConnection {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onConnected(Bundle extra, ICommonServiceInterface service) throws RemoteException {
                // Both parcels are taken up front and recycled in finally, so they are released
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (extra != null) {
                        data.writeInt(1);
                        extra.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null service writes a null binder; otherwise its binder is sent so the
                    // other side can call into it.
                    data.writeStrongBinder(service != null ? service.asBinder() : null);
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDisconnected(String channelName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(channelName);
                    // Flags 0 make the call synchronous, so this waits until the other side's
                    // onDisconnected has returned.
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
