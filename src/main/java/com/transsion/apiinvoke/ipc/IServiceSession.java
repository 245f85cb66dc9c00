/*
 * Defines a Binder IPC contract through which clients register with a service session, check or
 * drop a registration by key or by client binder, and post or hand over parcelled data with an
 * optional invoke chain and a remote callback. Callers get an implementation from
 * Stub.asInterface: in the same process that is the local Stub, otherwise a Proxy that marshals
 * each call into a Parcel and sends it with a transaction code. On the receiving side
 * Stub.onTransact unmarshals the arguments in the same order, calls the concrete method and writes
 * an int result for the boolean ones. A process-wide fallback, set once with setDefaultImpl,
 * answers calls that the remote side does not handle.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method can throw RemoteException when it is reached through a Proxy and the transaction to
 * the other process fails.
 */
public interface IServiceSession extends IInterface {
    boolean isClientRegistered(String clientKey) throws RemoteException;

    void onAcceptClientData(ParcelTransformData data, IRemoteCallback callback, String clientKey) throws RemoteException;

    boolean postClientData(ParcelTransformData data, ParcelInvokeChain chain, IRemoteCallback callback) throws RemoteException;

    boolean register(IServiceClient client, ParcelInvokeChain chain) throws RemoteException;

    boolean registerClient(IServiceClient client, String clientKey) throws RemoteException;

    void unRegister(IServiceClient client) throws RemoteException;

    void unRegisterClient(String clientKey) throws RemoteException;

    /**
     * Does nothing: every query returns false and asBinder returns null, so it needs no binder to
     * exist.
     */
    public static class Default implements IServiceSession {
        public IBinder asBinder() {
            return null;
        }

        public boolean isClientRegistered(String clientKey) throws RemoteException {
            return false;
        }

        public void onAcceptClientData(ParcelTransformData data, IRemoteCallback callback, String method) throws RemoteException {
        }

        public boolean postClientData(ParcelTransformData data, ParcelInvokeChain chain, IRemoteCallback callback) throws RemoteException {
            return false;
        }

        public boolean register(IServiceClient client, ParcelInvokeChain chain) throws RemoteException {
            return false;
        }

        public boolean registerClient(IServiceClient client, String clientKey) throws RemoteException {
            return false;
        }

        public void unRegister(IServiceClient client) throws RemoteException {
        }

        public void unRegisterClient(String clientKey) throws RemoteException {
        }
    }

    public static abstract class Stub extends Binder implements IServiceSession {
        /**
         * Interface token written first in every request and checked by enforceInterface on
         * receipt, so both sides must use this exact string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.transsion.apiinvoke.ipc.IServiceSession";
        /**
         * Each code selects the method in transact and onTransact, so Proxy and Stub must agree on
         * every value. The codes do not follow declaration order: postClientData is 1 and
         * isClientRegistered is 6.
         */
        static final int TRANSACTION_isClientRegistered = 6;
        static final int TRANSACTION_onAcceptClientData = 7;
        static final int TRANSACTION_postClientData = 1;
        static final int TRANSACTION_register = 2;
        static final int TRANSACTION_registerClient = 4;
        static final int TRANSACTION_unRegister = 3;
        static final int TRANSACTION_unRegisterClient = 5;

        public Stub() {
            // Registers this object as the local implementation for DESCRIPTOR, which lets
            // asInterface return it directly in the same process instead of wrapping it in a
            // Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        private static class Proxy implements IServiceSession {
            /**
             * Fallback shared by all proxies. It is consulted only when transact returns false,
             * which happens when the remote onTransact falls to the default branch for the code.
             */
            public static IServiceSession sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public boolean isClientRegistered(String clientKey) throws RemoteException {
                // Both parcels come from the Parcel pool and are recycled in finally, so they go
                // back even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(clientKey);
                    boolean _result = false;
                    // If the remote did not handle the code and a fallback exists, its answer is
                    // returned. Otherwise the reply is read, and readException rethrows any
                    // exception the remote side wrote.
                    if (!this.mRemote.transact(Stub.TRANSACTION_isClientRegistered, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isClientRegistered(clientKey);
                    }
                    _reply.readException();
                    // The remote side encodes the boolean as 1 or 0, and any nonzero value reads
                    // as true.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onAcceptClientData(ParcelTransformData data, IRemoteCallback callback, String method) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A leading 1 or 0 tells onTransact whether a ParcelTransformData body
                    // follows, so a null argument arrives as null.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Only the callback's binder is sent, and a null callback is sent as a null
                    // binder. The receiver rebuilds an IRemoteCallback around the binder with
                    // asInterface.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    _data.writeString(method);
                    // Same rule as in isClientRegistered with the condition reversed: read the
                    // reply when the call was handled or no fallback exists, otherwise forward the
                    // call to the fallback.
                    if (this.mRemote.transact(Stub.TRANSACTION_onAcceptClientData, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onAcceptClientData(data, callback, method);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean postClientData(ParcelTransformData data, ParcelInvokeChain chain, IRemoteCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The result starts true and is cleared by a 0 reply, the mirror of
                    // isClientRegistered. Both map 0 to false and any other value to true.
                    boolean _result = true;
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The chain uses the same flag-then-body encoding. The write order data,
                    // chain, callback must match the reads in onTransact for this code.
                    if (chain != null) {
                        _data.writeInt(1);
                        chain.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (this.mRemote.transact(Stub.TRANSACTION_postClientData, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().postClientData(data, chain, callback);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean register(IServiceClient client, ParcelInvokeChain chain) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    boolean _result = true;
                    // Written as the client binder first and then the chain flag, in the order
                    // that onTransact reads them.
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    if (chain != null) {
                        _data.writeInt(1);
                        chain.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        if (_reply.readInt() == 0) {
                            _result = false;
                        }
                        return _result;
                    }
                    return Stub.getDefaultImpl().register(client, chain);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean registerClient(IServiceClient client, String clientKey) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    boolean _result = false;
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    _data.writeString(clientKey);
                    if (!this.mRemote.transact(Stub.TRANSACTION_registerClient, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().registerClient(client, clientKey);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unRegister(IServiceClient client) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder(client != null ? client.asBinder() : null);
                    // Void calls still wait for the reply because flags is 0 and the call is not
                    // one-way, so an exception thrown on the remote side comes back through
                    // readException.
                    if (this.mRemote.transact(Stub.TRANSACTION_unRegister, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().unRegister(client);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unRegisterClient(String clientKey) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(clientKey);
                    if (this.mRemote.transact(Stub.TRANSACTION_unRegisterClient, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().unRegisterClient(clientKey);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder. It returns the object itself when the binder lives in
         * this process and implements this interface, and wraps anything else in a Proxy. The
         * instanceof check stops a local object of another type registered under the same
         * descriptor from being cast.
         */
        public static IServiceSession asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IServiceSession)) {
                return new Proxy(obj);
            }
            return (IServiceSession) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_postClientData:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads mirror the Proxy writes exactly: a flag int, then the optional body,
                    // then the next argument. Reading out of order would shift every field that
                    // follows.
                    ParcelTransformData _arg0 = data.readInt() != 0 ? ParcelTransformData.CREATOR.createFromParcel(data) : null;
                    ParcelInvokeChain _arg1 = data.readInt() != 0 ? ParcelInvokeChain.CREATOR.createFromParcel(data) : null;
                    IRemoteCallback _arg2 = com.transsion.apiinvoke.ipc.IRemoteCallback.Stub.asInterface(data.readStrongBinder());
                    boolean _result = postClientData(_arg0, _arg1, _arg2);
                    // writeNoException goes before the result so that the caller's readException
                    // finds the status header first.
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_register:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the client binder is read before
                    // the chain flag, matching the write order in Proxy.register.
                    boolean _result2 = register(com.transsion.apiinvoke.ipc.IServiceClient.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0 ? ParcelInvokeChain.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(_result2 ? 1 : 0);
                    return true;
                case TRANSACTION_unRegister:
                    data.enforceInterface(DESCRIPTOR);
                    unRegister(com.transsion.apiinvoke.ipc.IServiceClient.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerClient /*4*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result3 = registerClient(com.transsion.apiinvoke.ipc.IServiceClient.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result3 ? 1 : 0);
                    return true;
                case TRANSACTION_unRegisterClient /*5*/:
                    data.enforceInterface(DESCRIPTOR);
                    unRegisterClient(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isClientRegistered /*6*/:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result4 = isClientRegistered(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result4 ? 1 : 0);
                    return true;
                case TRANSACTION_onAcceptClientData /*7*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Left-to-right evaluation keeps the read order data flag and body, callback
                    // binder, then string, as Proxy.onAcceptClientData wrote them.
                    onAcceptClientData(data.readInt() != 0 ? ParcelTransformData.CREATOR.createFromParcel(data) : null, com.transsion.apiinvoke.ipc.IRemoteCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                // Framework query for the interface descriptor, answered without enforceInterface
                // because the request carries no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder.onTransact, which handles framework codes and
                    // otherwise returns false. That false is what makes a calling Proxy turn to
                    // its fallback.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Once a fallback is set, any later call throws, even with null. A null impl passed before
         * any fallback is set returns false and leaves the fallback unset.
         */
        public static boolean setDefaultImpl(IServiceSession impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        /**
         * May return null, and each Proxy method checks for that before it delegates.
         */
        public static IServiceSession getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
