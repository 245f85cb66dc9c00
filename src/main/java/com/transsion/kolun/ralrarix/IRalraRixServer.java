/*
 * Binder interface through which a caller binds to named servers, registers and unregisters
 * services by API name with protocols and a ComponentName, and queries channels, names, components
 * and a version string. Stub is the receiving side: onTransact decodes each transaction code and
 * calls the matching abstract method. Proxy is the calling side: each method writes the interface
 * token and its arguments into a Parcel, transacts under the same code, then reads back an
 * exception marker and the result. asInterface chooses between the local Stub and a new Proxy.
 * Proxy and Stub must agree on each code's number and on the order of its fields.
 */
package com.transsion.kolun.ralrarix;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.transsion.apiinvoke.ipc.IRemoteAPIConnection;

public interface IRalraRixServer extends IInterface {

    boolean bindRemoteServer(String name, Bundle options, IRemoteAPIConnection binder) throws RemoteException;

    String[] queryServices(String action) throws RemoteException;

    boolean registerService(String apiName, String[] protocols, ComponentName componentName) throws RemoteException;

    boolean isChannelRegistered(String apiName) throws RemoteException;

    /**
     * Base class that a service extends to answer these calls; the attachInterface call in its
     * constructor lets a same-process asInterface hand back this object instead of a Proxy.
     */
    abstract class Stub extends Binder implements IRalraRixServer {

        /**
         * Client-side implementation that marshals every call over the held IBinder; asInterface
         * creates one when the binder lives in another process.
         */
        private static class Proxy implements IRalraRixServer {
            private IBinder remote;
            /**
             * Shared fallback: when transact reports a code as unhandled and this is non-null,
             * each Proxy method delegates to it instead of reading the reply. It is public and
             * static, so every proxy sees the same value.
             */
            public static IRalraRixServer defaultImpl;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Code 3 carries the name and returns one string; the Stub writes whatever its
             * findChannel returns, so the result can be null.
             */
            @Override
            public String findChannel(String name) throws RemoteException {
                // Both parcels come from the framework pool and are recycled in the finally block,
                // which also runs on the early delegated return.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    // The token lets the receiving Stub's enforceInterface reject a parcel that
                    // was meant for a different interface.
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(name);
                    boolean status = this.remote.transact(3, data, reply, 0) ;
                    // transact returns false when the receiver did not handle the code; only then,
                    // and only if a default is set, is the call rerouted.
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().findChannel(name);
                    }
                    // Rethrows an exception that the receiver recorded before any result is read;
                    // on success it consumes the marker written by writeNoException.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Code 1 writes the name, a presence flag followed by the Bundle, and then the
             * connection binder; case 1 of onTransact reads them back in exactly that order, and
             * the boolean result returns as an int in which any non-zero value means true.
             */
            @Override
            public boolean bindRemoteServer( String name, Bundle options, IRemoteAPIConnection binder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(name);
                    // The 1/0 flag lets a null Bundle cross the boundary: on 0 the receiver leaves
                    // options null and reads no Bundle.
                    if(options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data,0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null connection is sent as a null binder, so asBinder is never called on
                    // null.
                    data.writeStrongBinder(binder != null ? binder.asBinder() : null);
                    boolean status = this.remote.transact(1, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().bindRemoteServer(name, options, binder);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 6 carries only the name and returns nothing, yet readException still surfaces a
             * failure raised on the receiving side.
             */
            @Override
            public void unRegisterService(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(name);
                    boolean status = this.remote.transact(6, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().unRegisterService(name);
                        // Returning here skips reading this reply, because the delegate has
                        // already produced the outcome.
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 5 writes apiName, then the protocol array (writeStringArray keeps a null array
             * null), then a flagged ComponentName, matching the read order in case 5.
             */
            @Override
            public boolean registerService(String apiName, String[] protocols, ComponentName componentName) throws RemoteException {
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
                        return Stub.getDefaultImpl().registerService(apiName, protocols, componentName);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 2 sends apiName; the answer is an int that is mapped to a boolean.
             */
            @Override
            public boolean isChannelRegistered(String apiName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(apiName);
                    boolean status = this.remote.transact(2, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isChannelRegistered(apiName);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 8 sends the action; createStringArray rebuilds the array the receiver wrote, so
             * a null array from the receiver arrives as null.
             */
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

            /**
             * Code 7 sends only the token; the reply holds the names array.
             */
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

            /**
             * Code 4: the receiver writes either 1 followed by the ComponentName or just 0, so a 0
             * flag yields null here and no object is read.
             */
            @Override
            public ComponentName getComponentName(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(name);
                    boolean status = this.remote.transact(4, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getComponentName(name);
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

            /**
             * Code 9 takes no arguments and returns the receiver's version string as read.
             */
            @Override
            public String getRalraRixVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    boolean status = this.remote.transact(9, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getRalraRixVersion();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 10 sends the name; the boolean result uses the same 1/0 int encoding as the
             * other queries.
             */
            @Override
            public boolean disconnectChannel(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(name);
                    boolean status = this.remote.transact(10, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().disconnectChannel(name);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 11 sends the name and decodes the reply int the same way.
             */
            @Override
            public boolean isChannelConnected(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.kolun.ralrarix.IRalraRixServer");
                    data.writeString(name);
                    boolean status = this.remote.transact(11, data, reply, 0) ;
                    if(!status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isChannelConnected(name);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Returns the wrapped remote binder rather than this object, so a Proxy passed through
             * another parcel forwards the original binder.
             */
            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }

        public Stub() {
            this.attachInterface(this, "com.transsion.kolun.ralrarix.IRalraRixServer");
        }

        /**
         * Returns null for a null binder; in the service's own process queryLocalInterface yields
         * the attached Stub, so calls skip parceling; in any other case a new Proxy wraps the
         * binder on each call.
         */
        public static IRalraRixServer asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
            if (iin != null && iin instanceof IRalraRixServer) {
                return (IRalraRixServer) iin;
            }
            return new Proxy(binder);
        }

        /**
         * Exposes the Proxy's shared fallback to the proxy methods.
         */
        public static IRalraRixServer getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * The Stub is its own binder, which is the object that attachInterface registered for
         * local lookup.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on the receiving side for each incoming call: it checks the token, unpacks the
         * arguments in the order the Proxy wrote them, calls the abstract method, and then writes
         * the no-exception marker before the result. Returning true marks the code as handled; a
         * method that throws skips both writeNoException and its result write.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code){
                // Framework query for the descriptor, answered without a token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.transsion.kolun.ralrarix.IRalraRixServer");
                    return true;
                }
                case 1: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String name = data.readString();
                    Bundle options = null;
                    // Reads the presence flag the Proxy wrote; on 0, options stays null and no
                    // Bundle bytes are consumed.
                    if ((0 != data.readInt())) {
                        options = Bundle.CREATOR.createFromParcel(data);
                    }
                    // The last field is the connection binder, rewrapped so that the
                    // implementation receives an IRemoteAPIConnection.
                    IRemoteAPIConnection binder = IRemoteAPIConnection.Stub.asInterface(data.readStrongBinder());
                    boolean result = this.bindRemoteServer(name, options, binder);
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String apiName = data.readString();
                    boolean result = this.isChannelRegistered(apiName);
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String name = data.readString();
                    String result = this.findChannel(name);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String apiName = data.readString();
                    ComponentName _result = this.getComponentName(apiName);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // Flag 1 in writeToParcel marks this as a return value; the Proxy reads it
                        // with ComponentName.CREATOR after the 1 marker.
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
                    boolean result = this.registerService(apiName, array, componentName);
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String name = data.readString();
                    // There is no result to write, so the reply holds only the marker that the
                    // Proxy's readException consumes.
                    this.unRegisterService(name);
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
                    String result = this.getRalraRixVersion();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 10: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String name = data.readString();
                    boolean result = this.disconnectChannel(name);
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                case 11: {
                    data.enforceInterface("com.transsion.kolun.ralrarix.IRalraRixServer");
                    String name = data.readString();
                    boolean result = this.isChannelConnected(name);
                    reply.writeNoException();
                    reply.writeInt(((result)?(1):(0)));
                    return true;
                }
                // Other codes go to Binder's default handling, which answers its own framework
                // codes and reports the rest as not handled.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

    /**
     * Declared after Stub; together with the four methods above there are eleven, and a subclass
     * of Stub must implement all of them.
     */
    ComponentName getComponentName(String name) throws RemoteException;

    void unRegisterService(String name) throws RemoteException;

    String[] listNames() throws RemoteException;

    String getRalraRixVersion() throws RemoteException;

    boolean disconnectChannel(String name) throws RemoteException;

    boolean isChannelConnected(String name) throws RemoteException;

    String findChannel(String action) throws RemoteException;
}
