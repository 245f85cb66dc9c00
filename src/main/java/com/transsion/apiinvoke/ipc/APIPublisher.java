/*
 * Puts this interface on Binder through a Stub and a Proxy: the Proxy writes the interface token,
 * the arguments and a transaction code from 1 to 6 (version, subscribe types, type count, publish,
 * publish with chain, observer) and waits for the reply; the Stub checks the token, reads the
 * arguments back in the same order, calls the matching method and writes its result. Nullable
 * Parcelable arguments travel behind a 1/0 presence flag, so writer and reader must stay in step
 * for every code.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder a process registers in the bus: the bus publishes into the process's subscribers through
 * it and asks it for its subscriber counts.
 */
public interface APIPublisher extends IInterface {
    String getServiceVersion() throws RemoteException;

    String[] getLocalSubscribeTypes() throws RemoteException;

    int findLocalSubscribeTypeCount(String host, String processKey, String type) throws RemoteException;

    void onPublishData(ParcelPublishData data) throws RemoteException;

    void onPublishDataWithChain(ParcelPublishData data, ParcelInvokeChain chain) throws RemoteException;

    SubscribeStateChangeObserver getSubscribeStateChangeObserver() throws RemoteException;

    abstract class Stub extends Binder implements APIPublisher {
        private static final String DESCRIPTOR = "com.transsion.apiinvoke.ipc.APIPublisher";

        public Stub() {
            // Registering itself under the descriptor lets queryLocalInterface find this object
            // when its binder is used inside its own process.
            attachInterface(this, DESCRIPTOR);
        }

        public static APIPublisher asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from this process yields the Stub itself, so calls run directly without
            // parcels; a binder from another process gets a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof APIPublisher) {
                return (APIPublisher) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside 1..6 go to Binder's own handling, which serves the framework's
            // built-in transactions and answers false for unknown codes.
            if (code < 1 || code > 6) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the token written by Proxy.start does not match,
            // before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    String version = getServiceVersion();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                case 2:
                    String[] types = getLocalSubscribeTypes();
                    reply.writeNoException();
                    reply.writeStringArray(types);
                    return true;
                case 3:
                    // Java evaluates arguments left to right, so the three reads take host,
                    // processKey and type in the order the proxy wrote them.
                    int count = findLocalSubscribeTypeCount(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(count);
                    return true;
                case 6:
                    SubscribeStateChangeObserver observer = getSubscribeStateChangeObserver();
                    reply.writeNoException();
                    // A null observer goes out as a null binder, which the proxy turns back into
                    // null through asInterface.
                    reply.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    return true;
                default:
                    // Codes 4 and 5 both start with the optional publish data: a zero flag means
                    // null, otherwise the object follows.
                    ParcelPublishData publishData = data.readInt() != 0 ? ParcelPublishData.CREATOR.createFromParcel(data) : null;
                    if (code == 4) {
                        onPublishData(publishData);
                    } else {
                        // Code 5 reads the chain after the data, the order onPublishDataWithChain
                        // writes them in; swapping them would parse one object as the other.
                        onPublishDataWithChain(publishData,
                                data.readInt() != 0 ? ParcelInvokeChain.CREATOR.createFromParcel(data) : null);
                    }
                    reply.writeNoException();
                    return true;
            }
        }

        private static class Proxy implements APIPublisher {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends synchronously (flags 0) and rethrows any exception the other side wrote into
             * the reply. The request parcel is always recycled here; the reply is recycled here
             * only on failure, so every caller must recycle the returned reply after reading it.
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

            /**
             * Every request begins with the token that the stub's enforceInterface checks.
             */
            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Writes 1 and then the object, or only 0 for null; for example a null chain costs one
             * int and the stub reads it back as null.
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
            public String[] getLocalSubscribeTypes() throws RemoteException {
                Parcel reply = call(2, start());
                String[] types = reply.createStringArray();
                reply.recycle();
                return types;
            }

            @Override
            public int findLocalSubscribeTypeCount(String host, String processKey, String type) throws RemoteException {
                Parcel data = start();
                data.writeString(host);
                data.writeString(processKey);
                data.writeString(type);
                Parcel reply = call(3, data);
                int count = reply.readInt();
                reply.recycle();
                return count;
            }

            @Override
            public void onPublishData(ParcelPublishData publishData) throws RemoteException {
                Parcel data = start();
                write(data, publishData);
                // Nothing is read from the reply, so it is recycled as soon as readException has
                // passed.
                call(4, data).recycle();
            }

            @Override
            public void onPublishDataWithChain(ParcelPublishData publishData, ParcelInvokeChain chain) throws RemoteException {
                Parcel data = start();
                write(data, publishData);
                write(data, chain);
                call(5, data).recycle();
            }

            @Override
            public SubscribeStateChangeObserver getSubscribeStateChangeObserver() throws RemoteException {
                Parcel reply = call(6, start());
                // asInterface gives null for a null binder and the local object when the observer
                // lives in this process.
                SubscribeStateChangeObserver observer = SubscribeStateChangeObserver.Stub.asInterface(reply.readStrongBinder());
                reply.recycle();
                return observer;
            }
        }
    }
}
