package ralrarix;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.parcel.ConnectionBinder;

public interface RalraRixServer extends IInterface {

    boolean connect(String name, Bundle options, ConnectionBinder binder) throws RemoteException;

    String[] queryServices(String action) throws RemoteException;

    boolean bindComponent(String apiName, String[] protocols, ComponentName componentName) throws RemoteException;

    boolean isEnabled(String apiName) throws RemoteException;

    abstract class Stub extends Binder implements RalraRixServer {

        private static class Proxy implements RalraRixServer {
            private IBinder remote;
            public static RalraRixServer defaultImpl;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public String resolveName(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(name);
                    boolean status = this.remote.transact(3, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().resolveName(name);
                    }
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean connect( String name, Bundle options, ConnectionBinder binder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(name);
                    if(options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data,0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(binder != null ? binder.asBinder() : null);
                    boolean status = this.remote.transact(1, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().connect(name, options, binder);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregister(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(name);
                    boolean status = this.remote.transact(6, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().unregister(name);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean bindComponent(String apiName, String[] protocols, ComponentName componentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(apiName);
                    data.writeStringArray(protocols);
                    if(componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean status = this.remote.transact(5, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().bindComponent(apiName, protocols, componentName);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isEnabled(String apiName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(apiName);
                    boolean status = this.remote.transact(2, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isEnabled(apiName);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] queryServices(String action) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(action);
                    boolean status = this.remote.transact(8, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().queryServices(action);
                    }
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] listNames() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    boolean status = this.remote.transact(7, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().listNames();
                    }
                    reply.readException();
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ComponentName resolveComponent(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(name);
                    boolean status = this.remote.transact(4, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().resolveComponent(name);
                    }
                    reply.readException();
                    if(reply.readInt() != 0) {
                        return ComponentName.CREATOR.createFromParcel(reply);
                    }
                    return null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    boolean status = this.remote.transact(9, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getVersion();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean checkPermission(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(name);
                    boolean status = this.remote.transact(10, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().checkPermission(name);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isActive(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(name);
                    boolean status = this.remote.transact(11, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isActive(name);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }

        public Stub() {
            this.attachInterface(this, "com.transsion.kolun.ralrarix.IRalraRixServer");
        }

        public static RalraRixServer toInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
            if (iin != null && iin instanceof RalraRixServer) {
                return (RalraRixServer) iin;
            }
            return new Proxy(binder);
        }

        public static RalraRixServer getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code){
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.transsion.kolun.ralrarix.IRalraRixServer");
                    return true;
                }
                case 1: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String name = data.readString();
                    Bundle options = null;
                    if ((0 != data.readInt())) {
                        options = Bundle.CREATOR.createFromParcel(data);
                    }
                    ConnectionBinder binder = ConnectionBinder.Stub.asInterface(data.readStrongBinder());
                    boolean result = this.connect(name, options, binder);
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String apiName = data.readString();
                    boolean result = this.isEnabled(apiName);
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String name = data.readString();
                    String result = this.resolveName(name);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String apiName = data.readString();
                    ComponentName _result = this.resolveComponent(apiName);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String apiName = data.readString();
                    String array[] = data.createStringArray();
                    ComponentName componentName = null;
                    if ((0 != data.readInt())) {
                        componentName = ComponentName.CREATOR.createFromParcel(data);
                    }
                    boolean result = this.bindComponent(apiName, array, componentName);
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String name = data.readString();
                    this.unregister(name);
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String[] result = this.listNames();
                    reply.writeNoException();
                    reply.writeStringArray(result);
                    return true;
                }
                case 8: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String action = data.readString();
                    String[] result = this.queryServices(action);
                    reply.writeNoException();
                    reply.writeStringArray(result);
                    return true;
                }
                case 9: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String result = this.getVersion();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 10: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String name = data.readString();
                    boolean result = this.checkPermission(name);
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case 11: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String name = data.readString();
                    boolean result = this.isActive(name);
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

    ComponentName resolveComponent(String name) throws RemoteException;

    void unregister(String name) throws RemoteException;

    String[] listNames() throws RemoteException;

    String getVersion() throws RemoteException;

    boolean checkPermission(String name) throws RemoteException;

    boolean isActive(String name) throws RemoteException;

    String resolveName(String action) throws RemoteException;
}
