// Replaces the binder interface of the system island service (com.transsion.dynamicbar), written from the SDK's calls.
package com.transsion.island.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.transsion.island.sdk.bean.Island;

public interface IIslandProxy extends IInterface {
    void notifyIsland(Island island) throws RemoteException;

    void cancel(String pkg, int id) throws RemoteException;

    void cancelAll(String pkg) throws RemoteException;

    void notifySettingsSwitch(String pkg, int type, boolean isTurnOn) throws RemoteException;

    abstract class Stub extends Binder implements IIslandProxy {
        static final String DESCRIPTOR = "com.transsion.island.sdk.IIslandProxy";
        static final int NOTIFY = FIRST_CALL_TRANSACTION, CANCEL = NOTIFY + 1, CANCEL_ALL = NOTIFY + 2, SWITCH = NOTIFY + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IIslandProxy asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IIslandProxy ? (IIslandProxy) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < NOTIFY || code > SWITCH) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            if (code == NOTIFY) {
                notifyIsland(data.readInt() != 0 ? Island.CREATOR.createFromParcel(data) : null);
            } else if (code == CANCEL) {
                cancel(data.readString(), data.readInt());
            } else if (code == CANCEL_ALL) {
                cancelAll(data.readString());
            } else {
                notifySettingsSwitch(data.readString(), data.readInt(), data.readInt() != 0);
            }
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }

        private static final class Proxy implements IIslandProxy {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void notifyIsland(Island island) throws RemoteException {
                Parcel data = start();
                data.writeInt(island != null ? 1 : 0);
                if (island != null) {
                    island.writeToParcel(data, 0);
                }
                call(NOTIFY, data);
            }

            @Override
            public void cancel(String pkg, int id) throws RemoteException {
                Parcel data = start();
                data.writeString(pkg);
                data.writeInt(id);
                call(CANCEL, data);
            }

            @Override
            public void cancelAll(String pkg) throws RemoteException {
                Parcel data = start();
                data.writeString(pkg);
                call(CANCEL_ALL, data);
            }

            @Override
            public void notifySettingsSwitch(String pkg, int type, boolean isTurnOn) throws RemoteException {
                Parcel data = start();
                data.writeString(pkg);
                data.writeInt(type);
                data.writeInt(isTurnOn ? 1 : 0);
                call(SWITCH, data);
            }
        }
    }
}
