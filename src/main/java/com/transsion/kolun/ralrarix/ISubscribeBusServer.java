package com.transsion.kolun.ralrarix;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.transsion.apiinvoke.ipc.APIPublisher;
import com.transsion.apiinvoke.ipc.APISubscribeCenter;

/**
 * Binder of the bus host's subscribe service: processes register their APIPublisher, and get the
 * subscribe center that spreads publishes between processes.
 */
public interface ISubscribeBusServer extends IInterface {
    APISubscribeCenter getSubscribeCenter() throws RemoteException;

    void registerSubscribeManager(String processName, String channelName, APIPublisher publisher) throws RemoteException;

    void unRegisterSubscribeManager(String processName, String channelName) throws RemoteException;

    int findSubscribeTypeCount(String channel, String apiName, String matcher) throws RemoteException;

    abstract class Stub extends Binder implements ISubscribeBusServer {
        private static final String DESCRIPTOR = "com.transsion.kolun.ralrarix.ISubscribeBusServer";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISubscribeBusServer asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISubscribeBusServer) {
                return (ISubscribeBusServer) local;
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
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    APISubscribeCenter center = getSubscribeCenter();
                    reply.writeNoException();
                    reply.writeStrongBinder(center != null ? center.asBinder() : null);
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    String process = data.readString();
                    String channel = data.readString();
                    registerSubscribeManager(process, channel, APIPublisher.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    unRegisterSubscribeManager(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    int count = findSubscribeTypeCount(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(count);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISubscribeBusServer {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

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

            private static Parcel start(String... values) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                for (String value : values) {
                    data.writeString(value);
                }
                return data;
            }

            @Override
            public APISubscribeCenter getSubscribeCenter() throws RemoteException {
                Parcel reply = call(1, start());
                APISubscribeCenter center = APISubscribeCenter.Stub.asInterface(reply.readStrongBinder());
                reply.recycle();
                return center;
            }

            @Override
            public void registerSubscribeManager(String processName, String channelName, APIPublisher publisher) throws RemoteException {
                Parcel data = start(processName, channelName);
                data.writeStrongBinder(publisher != null ? publisher.asBinder() : null);
                call(3, data).recycle();
            }

            @Override
            public void unRegisterSubscribeManager(String processName, String channelName) throws RemoteException {
                call(4, start(processName, channelName)).recycle();
            }

            @Override
            public int findSubscribeTypeCount(String channel, String apiName, String matcher) throws RemoteException {
                Parcel reply = call(6, start(channel, apiName, matcher));
                int count = reply.readInt();
                reply.recycle();
                return count;
            }
        }
    }
}
