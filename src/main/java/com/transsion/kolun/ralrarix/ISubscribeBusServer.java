/*
 * Binder interface through which callers fetch a subscribe-center binder, look up, register or
 * unregister an APIPublisher for a channel and topic, list service names, and ask for an int count
 * keyed by channel, topic and extra. Stub decodes codes 1 to 6 in onTransact and calls the
 * abstract methods; Proxy encodes the same codes and fields and reads the results back.
 * Binder-typed results cross as strong binders and are rewrapped on the calling side, so a
 * returned APISubscribeCenter or APIPublisher is a handle to an object in the other process when
 * the two sides run in different processes. Proxy and Stub must keep each code's number and
 * argument order in step.
 */
package com.transsion.kolun.ralrarix;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.transsion.apiinvoke.ipc.APIPublisher;
import com.transsion.apiinvoke.ipc.APISubscribeCenter;

public interface ISubscribeBusServer extends IInterface {
    APISubscribeCenter getSubscribeCenter() throws RemoteException;

    APIPublisher getChannel(String channel, String topic) throws RemoteException;

    void registerSubscribeManager(String channel, String topic, APIPublisher callback) throws RemoteException;

    void unRegisterSubscribeManager(String channel, String topic) throws RemoteException;

    String[] getServices() throws RemoteException;

    int findSubscribeTypeCount(String channel, String topic, String extra) throws RemoteException;

    /**
     * Receiving side; the constructor's attachInterface registers this object under the descriptor
     * so that same-process lookups get it back directly.
     */
    public abstract static class Stub extends Binder implements ISubscribeBusServer {
        public Stub() {
            this.attachInterface(this, "com.transsion.kolun.ralrarix.ISubscribeBusServer");
        }

        public static ISubscribeBusServer asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                // A local object that implements this interface is cast and used as is; any other
                // binder is wrapped in a fresh Proxy.
                return localInterface != null && localInterface instanceof ISubscribeBusServer ? (ISubscribeBusServer) localInterface : new Proxy(binder);
            }
        }

        /**
         * Exposes the Proxy's shared fallback to every proxy method.
         */
        public static ISubscribeBusServer getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is checked first and answered without enforceInterface; every
            // application code requires the token.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1: {
                        data.enforceInterface("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                        APISubscribeCenter subscribeCenter = this.getSubscribeCenter();
                        reply.writeNoException();
                        // A null center is written as a null binder rather than failing on
                        // asBinder; the same holds for the publisher in case 2.
                        reply.writeStrongBinder(subscribeCenter != null ? subscribeCenter.asBinder() : null);
                        return true;
                    }
                    case 2: {
                        data.enforceInterface("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                        String channel = data.readString();
                        String topic = data.readString();
                        APIPublisher channelCallback = this.getChannel(channel, topic);
                        reply.writeNoException();
                        reply.writeStrongBinder(channelCallback != null ? channelCallback.asBinder() : null);
                        return true;
                    }
                    case 3: {
                        data.enforceInterface("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                        String channel = data.readString();
                        String topic = data.readString();
                        // The publisher arrives as a raw binder and is rewrapped, so when the
                        // caller is in another process the implementation holds a handle back to
                        // the caller's publisher.
                        APIPublisher callback = APIPublisher.Stub.asInterface(data.readStrongBinder());
                        this.registerSubscribeManager(channel, topic, callback);
                        reply.writeNoException();
                        return true;
                    }
                    case 4: {
                        data.enforceInterface("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                        String channel = data.readString();
                        String topic = data.readString();
                        // Only channel and topic identify the entry to remove; no publisher is
                        // sent.
                        this.unRegisterSubscribeManager(channel, topic);
                        reply.writeNoException();
                        return true;
                    }
                    case 5: {
                        data.enforceInterface("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                        String[] services = this.getServices();
                        reply.writeNoException();
                        reply.writeStringArray(services);
                        return true;
                    }
                    case 6: {
                        data.enforceInterface("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                        String channel = data.readString();
                        String topic = data.readString();
                        String extra = data.readString();
                        // The int from the implementation is written unchanged, and the Proxy
                        // reads it back with readInt.
                        int status = this.findSubscribeTypeCount(channel, topic, extra);
                        reply.writeNoException();
                        reply.writeInt(status);
                        return true;
                    }
                    default:
                        // Other codes get Binder's default handling, which reports them as not
                        // handled.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                return true;
            }
        }

        /**
         * Calling side; it forwards every method over the binder given to the constructor, under
         * the code the Stub switches on.
         */
        private static class Proxy implements ISubscribeBusServer {
            private IBinder remote;
            /**
             * Shared fallback used when a transaction comes back unhandled; being static, it is
             * one value for all proxies.
             */
            public static ISubscribeBusServer defaultImpl;

            Proxy(IBinder connectListener) {
                this.remote = connectListener;
            }

            @Override
            public APISubscribeCenter getSubscribeCenter() throws RemoteException {
                // The parcels are taken from the pool and recycled in the finally block, including
                // on the delegated early return.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                APISubscribeCenter result;
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                    boolean handled = this.remote.transact(1, data, reply, 0);
                    // Reroutes the call only when the receiver did not handle the code and a
                    // fallback is set.
                    if (!handled && Stub.getDefaultImpl() != null) {
                        result = Stub.getDefaultImpl().getSubscribeCenter();
                        return result;
                    }

                    // Rethrows a receiver-side failure before the strong binder that follows is
                    // read and rewrapped as an APISubscribeCenter.
                    reply.readException();
                    result = APISubscribeCenter.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public APIPublisher getChannel(String channel, String topic) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                APIPublisher result;
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                    // Channel is written before topic, the order in which case 2 reads them.
                    data.writeString(channel);
                    data.writeString(topic);
                    boolean handled = this.remote.transact(2, data, reply, 0);
                    if (!handled && Stub.getDefaultImpl() != null) {
                        result = Stub.getDefaultImpl().getChannel(channel, topic);
                        return result;
                    }

                    reply.readException();
                    result = APIPublisher.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerSubscribeManager(String channel, String topic, APIPublisher callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                    data.writeString(channel);
                    data.writeString(topic);
                    // A null publisher crosses as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    boolean handled = this.remote.transact(3, data, reply, 0);
                    // This inverts the check used by the returning methods: the reply is read when
                    // the code was handled or no fallback exists, and the fallback runs only when
                    // the code was unhandled and a fallback is set.
                    if (handled || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().registerSubscribeManager(channel, topic, callback);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void unRegisterSubscribeManager(String channel, String topic) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                    data.writeString(channel);
                    data.writeString(topic);
                    boolean handled = this.remote.transact(4, data, reply, 0);
                    // Same check as in registerSubscribeManager; with no result, readException is
                    // the only thing read from the reply.
                    if (handled || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().unRegisterSubscribeManager(channel, topic);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public String[] getServices() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String[] result;
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                    boolean handled = this.remote.transact(5, data, reply, 0);
                    if (!handled && Stub.getDefaultImpl() != null) {
                        result = Stub.getDefaultImpl().getServices();
                        return result;
                    }

                    reply.readException();
                    result = reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public int findSubscribeTypeCount(String channel, String topic, String extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.ISubscribeBusServer");
                    data.writeString(channel);
                    data.writeString(topic);
                    // A null extra is allowed by writeString and arrives as null on the receiving
                    // side.
                    data.writeString(extra);
                    boolean handled = this.remote.transact(6, data, reply, 0);
                    if (!handled && Stub.getDefaultImpl() != null) {
                        result = Stub.getDefaultImpl().findSubscribeTypeCount(channel, topic, extra);
                        return result;
                    }

                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
