/*
 * Puts the subscribe center on Binder through a Stub and a Proxy: the Proxy writes the interface
 * token, the arguments and a transaction code (1 version, 2 publish, 3 publish with chain and
 * interceptor, 4 subscribe, 5 unsubscribe) and waits for the reply; the Stub checks the token,
 * reads the arguments back in the same order and calls the method. Nullable Parcelables are
 * preceded by a 1/0 flag, so writer and reader must agree on the layout of every code.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder of the bus host's subscribe center: publishes reach the subscribers of every process,
 * and processes report how many subscribers they have for a publisher.
 */
public interface APISubscribeCenter extends IInterface {
    String getServiceVersion() throws RemoteException;

    void onPublishData(ParcelPublishData data) throws RemoteException;

    void onSafePublishData(ParcelPublishData data, ParcelInvokeChain chain, IRemoteInterceptor interceptor)
            throws RemoteException;

    void onSubscribe(ParcelPublisher publisher, String subscriber, int count) throws RemoteException;

    void onUnSubscribe(ParcelPublisher publisher, String subscriber, int count) throws RemoteException;

    abstract class Stub extends Binder implements APISubscribeCenter {
        private static final String DESCRIPTOR = "com.transsion.apiinvoke.ipc.APISubscribeCenter";

        public Stub() {
            // Registering itself under the descriptor lets queryLocalInterface return this object
            // to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static APISubscribeCenter asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In-process binders give the Stub itself, so no parcels are built; binders of other
            // processes are wrapped in a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof APISubscribeCenter) {
                return (APISubscribeCenter) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside 1..5 fall to Binder's default handling, which answers false for
            // unknown codes.
            if (code < 1 || code > 5) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            if (code == 1) {
                String version = getServiceVersion();
                reply.writeNoException();
                reply.writeString(version);
                return true;
            }
            // Subscribe and unsubscribe share one layout: optional publisher, subscriber name,
            // then count.
            if (code == 4 || code == 5) {
                ParcelPublisher publisher = data.readInt() != 0 ? ParcelPublisher.CREATOR.createFromParcel(data) : null;
                String subscriber = data.readString();
                int count = data.readInt();
                if (code == 4) {
                    onSubscribe(publisher, subscriber, count);
                } else {
                    onUnSubscribe(publisher, subscriber, count);
                }
            } else {
                // Codes 2 and 3 start with the optional publish data; code 3 then adds the
                // optional chain and the interceptor binder, in the order the proxy wrote them.
                ParcelPublishData publishData = data.readInt() != 0 ? ParcelPublishData.CREATOR.createFromParcel(data) : null;
                if (code == 2) {
                    onPublishData(publishData);
                } else {
                    ParcelInvokeChain chain = data.readInt() != 0 ? ParcelInvokeChain.CREATOR.createFromParcel(data) : null;
                    // A null binder gives a null interceptor, and a binder from this process gives
                    // the local object.
                    onSafePublishData(publishData, chain, IRemoteInterceptor.Stub.asInterface(data.readStrongBinder()));
                }
            }
            // Every handled code answers with an empty success reply, which is what each proxy
            // call's readException expects.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements APISubscribeCenter {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Synchronous call: the request parcel is recycled in every case, the reply only on
             * failure, so the caller recycles the returned reply.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Flag 1 followed by the object, or a lone 0 for null; the stub's readInt() != 0
             * checks read this flag.
             */
            private static void write(Parcel data, android.os.Parcelable value) {
                if (value != null) {
                    data.writeInt(1);
                    value.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            @Override
            public String getServiceVersion() throws RemoteException {
                Parcel reply = call(1, start());
                String version = reply.readString();
                reply.recycle();
                return version;
            }

            @Override
            public void onPublishData(ParcelPublishData publishData) throws RemoteException {
                Parcel data = start();
                write(data, publishData);
                call(2, data).recycle();
            }

            @Override
            public void onSafePublishData(ParcelPublishData publishData, ParcelInvokeChain chain,
                                          IRemoteInterceptor interceptor) throws RemoteException {
                Parcel data = start();
                write(data, publishData);
                write(data, chain);
                // A null interceptor writes a null binder; otherwise its binder goes along so the
                // receiving side can call it.
                data.writeStrongBinder(interceptor != null ? interceptor.asBinder() : null);
                call(3, data).recycle();
            }

            @Override
            public void onSubscribe(ParcelPublisher publisher, String subscriber, int count) throws RemoteException {
                Parcel data = start();
                // The order publisher, subscriber, count must match the stub's reads for codes 4
                // and 5.
                write(data, publisher);
                data.writeString(subscriber);
                data.writeInt(count);
                call(4, data).recycle();
            }

            @Override
            public void onUnSubscribe(ParcelPublisher publisher, String subscriber, int count) throws RemoteException {
                Parcel data = start();
                write(data, publisher);
                data.writeString(subscriber);
                data.writeInt(count);
                call(5, data).recycle();
            }
        }
    }
}
