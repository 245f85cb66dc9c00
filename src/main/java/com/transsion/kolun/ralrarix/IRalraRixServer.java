package com.transsion.kolun.ralrarix;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.transsion.apiinvoke.ipc.IRemoteAPIConnection;

/**
 * Binder of the bus host: channels register the component that serves their APIs, and clients ask
 * the bus to connect them to a channel's service (answered through IRemoteAPIConnection).
 */
public interface IRalraRixServer extends IInterface {
    boolean bindRemoteServer(String channelName, Bundle extra, IRemoteAPIConnection connection) throws RemoteException;

    boolean isChannelRegistered(String channelName) throws RemoteException;

    String findChannel(String apiName) throws RemoteException;

    ComponentName getComponentName(String apiName) throws RemoteException;

    boolean registerService(String channelName, String[] apiNames, ComponentName componentName) throws RemoteException;

    void unRegisterService(String channelName) throws RemoteException;

    String getRalraRixVersion() throws RemoteException;

    boolean disconnectChannel(String channelName) throws RemoteException;

    boolean isChannelConnected(String channelName) throws RemoteException;

    abstract class Stub extends Binder implements IRalraRixServer {
        private static final String DESCRIPTOR = "com.transsion.kolun.ralrarix.IRalraRixServer";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRalraRixServer asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRalraRixServer) {
                return (IRalraRixServer) local;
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
                    String name = data.readString();
                    Bundle extra = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    boolean result = bindRemoteServer(name, extra, IRemoteAPIConnection.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 2:
                case 10:
                case 11: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    boolean result = code == 2 ? isChannelRegistered(name)
                            : code == 10 ? disconnectChannel(name) : isChannelConnected(name);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = findChannel(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName result = getComponentName(data.readString());
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    String[] apis = data.createStringArray();
                    ComponentName component = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                    boolean result = registerService(name, apis, component);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    unRegisterService(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 9: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getRalraRixVersion();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRalraRixServer {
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

            private static Parcel start(String name) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(name);
                return data;
            }

            private boolean callBoolean(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            private String callString(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public boolean bindRemoteServer(String channelName, Bundle extra, IRemoteAPIConnection connection) throws RemoteException {
                Parcel data = start(channelName);
                if (extra != null) {
                    data.writeInt(1);
                    extra.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeStrongBinder(connection != null ? connection.asBinder() : null);
                return callBoolean(1, data);
            }

            @Override
            public boolean isChannelRegistered(String channelName) throws RemoteException {
                return callBoolean(2, start(channelName));
            }

            @Override
            public String findChannel(String apiName) throws RemoteException {
                return callString(3, start(apiName));
            }

            @Override
            public ComponentName getComponentName(String apiName) throws RemoteException {
                Parcel reply = call(4, start(apiName));
                ComponentName result = reply.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(reply) : null;
                reply.recycle();
                return result;
            }

            @Override
            public boolean registerService(String channelName, String[] apiNames, ComponentName componentName) throws RemoteException {
                Parcel data = start(channelName);
                data.writeStringArray(apiNames);
                if (componentName != null) {
                    data.writeInt(1);
                    componentName.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                return callBoolean(5, data);
            }

            @Override
            public void unRegisterService(String channelName) throws RemoteException {
                call(6, start(channelName)).recycle();
            }

            @Override
            public String getRalraRixVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return callString(9, data);
            }

            @Override
            public boolean disconnectChannel(String channelName) throws RemoteException {
                return callBoolean(10, start(channelName));
            }

            @Override
            public boolean isChannelConnected(String channelName) throws RemoteException {
                return callBoolean(11, start(channelName));
            }
        }
    }
}
