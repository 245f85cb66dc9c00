/*
 * Binder contract for a client endpoint that can be handed data together with a callback binder
 * and can be told to disconnect. Stub decodes each transaction in the client's process and calls
 * the abstract methods. Proxy lets another process encode those calls and send them through
 * transact on the client's binder. Neither method returns a value, but Proxy still waits for the
 * reply, so exceptions reported by the remote side are rethrown to the caller. A code the remote
 * side does not handle can be redirected to a default implementation that can be set only once.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceClient extends IInterface {

    void onReceiveData(ParcelTransformData data, IRemoteCallback callback) throws RemoteException;

    void disconnect() throws RemoteException;

    abstract class Stub extends Binder implements IServiceClient {
        private static final String DESCRIPTOR = "com.transsion.apiinvoke.ipc.IServiceClient";

        /**
         * Both sides switch on these numbers; they define the wire format and must match at each
         * end.
         */
        static final int TRANSACTION_onReceiveData = 1;
        static final int TRANSACTION_disconnect = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a binder from this process gives the local object with no
         * parcelling, and any other binder gets a new Proxy.
         */
        public static IServiceClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
                if (iInterface != null && iInterface instanceof IServiceClient) {
                    return (IServiceClient) iInterface;
                } else {
                    return new Proxy(obj);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Handled inside the switch here, so a descriptor query returns before any token
                // check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onReceiveData:
                    data.enforceInterface(DESCRIPTOR);
                    // Stays null when the presence flag is 0, which is how Proxy encodes a null
                    // argument.
                    ParcelTransformData req_data = null;
                    if (0 != data.readInt()) {
                        req_data = ParcelTransformData.CREATOR.createFromParcel(data);
                    }
                    // Read after the data, matching the proxy's write order; a null binder becomes
                    // a null callback.
                    IRemoteCallback callback = IRemoteCallback.Stub.asInterface(data.readStrongBinder());
                    this.onReceiveData(req_data, callback);
                    // Writes only the status header, because the proxy reads that and nothing
                    // else.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_disconnect:
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnect();
                    reply.writeNoException();
                    return true;
            }
            // Other codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IServiceClient {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onReceiveData(ParcelTransformData data, IRemoteCallback callback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _status;
                try {
                    // Write order is token, presence flag, optional data body, then callback
                    // binder, which is the order onTransact reads in.
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    if (data!=null) {
                        parcel.writeInt(1);
                        data.writeToParcel(parcel,0);
                    }else {
                        parcel.writeInt(0);
                    }
                    parcel.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Flags 0 mean the call blocks for a reply even though nothing is returned, so
                    // remote exceptions arrive through readException.
                    _status = mRemote.transact(Stub.TRANSACTION_onReceiveData,parcel,reply,0);
                    // Only when the remote side did not handle the code and a default exists does
                    // the call go to the default instead.
                    if (!_status && getDefaultImpl()!=null)
                    {
                        getDefaultImpl().onReceiveData(data,callback);
                        return;
                    }
                    reply.readException();
                }finally {
                    // Recycled in finally, so the pooled parcels are released on the fallback
                    // return and on exceptions too.
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void disconnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_disconnect,data,reply,0);
                    if (!_status && getDefaultImpl()!=null)
                    {
                        getDefaultImpl().disconnect();
                        return;
                    }
                    reply.readException();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Fallback shared across all Proxy instances, set through Stub.setDefaultImpl.
             */
            public static IServiceClient sDefaultImpl;
        }

        /**
         * Accepts one non-null default per process. Any attempt after one is set throws
         * IllegalStateException, while a null argument just returns false.
         */
        public static boolean setDefaultImpl(IServiceClient impl) {
            if (Stub.Proxy.sDefaultImpl == null) {
                if (impl != null) {
                    Stub.Proxy.sDefaultImpl = impl;
                    return true;
                } else {
                    return false;
                }
            } else {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
        }

        public static IServiceClient getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * Does nothing for both calls, and asBinder returns null, so it has no binder of its own.
     */
    class Default implements IServiceClient {
        @Override
        public void onReceiveData(ParcelTransformData data, IRemoteCallback callback) throws RemoteException {
        }

        @Override
        public void disconnect()
                throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
