/*
 * Defines the Binder contract a client uses to reach a remote service. The client can send a
 * parcelled request, optionally with an invocation chain, plus a callback binder; it can also ask
 * for a per-client session, read the service version and push a switch-config string. Stub runs in
 * the process that implements the service: its onTransact unpacks each incoming transaction and
 * dispatches it to the abstract methods. Proxy runs in the caller, packs the arguments in the same
 * order and calls transact on the remote binder, and asInterface picks between the two. When the
 * remote side does not handle a transaction code, Proxy can fall back to one process-wide default
 * implementation registered through setDefaultImpl.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICommonServiceInterface extends IInterface
{
  /**
   * Returns the boolean that the implementing side computes. The callback crosses the boundary as
   * a strong binder, so the receiver gets an object it can invoke across processes.
   */
  boolean serviceCall(ParcelRequest parcelRequest, IRemoteCallback invoke)
    throws RemoteException;
  
  boolean serviceCallWithChain(ParcelRequest parcelRequest, ParcelInvokeChain chain, IRemoteCallback invoke)
    throws RemoteException;
  
  IServiceSession getSession(String clientId)
    throws RemoteException;

  String getServiceVersion()
    throws RemoteException;

  void updateApiSwitchConfig(String config) 
    throws RemoteException;
  
  public static abstract class Stub extends Binder implements ICommonServiceInterface {
    /**
     * Interface token: written first into every request parcel, checked by enforceInterface and
     * returned for INTERFACE_TRANSACTION, so both ends must agree on it.
     */
    private static final String DESCRIPTOR = "com.transsion.apiinvoke.ipc.ICommonServiceInterface";
    /**
     * These transaction codes form the wire contract, and the remote end must map the same numbers
     * to the same methods. Proxy sends these constants and onTransact switches on them.
     */
    static final int TRANSACTION_getServiceVersion = 4;
    static final int TRANSACTION_getSession = 3;
    static final int TRANSACTION_serviceCall = 1;
    static final int TRANSACTION_serviceCallWithChain = 2;
    static final int TRANSACTION_updateApiSwitchConfig = 5;

    public Stub() 
    {
      // Registers this object as the local implementation for the descriptor, so
      // queryLocalInterface on it returns this; that is what lets asInterface skip the proxy
      // in-process.
      attachInterface(this, "com.transsion.apiinvoke.ipc.ICommonServiceInterface");
    }

    /**
     * A null binder gives null. A binder owned by this process yields the local implementation
     * directly, so calls become plain Java calls with no parcelling; any other binder is wrapped
     * in a new Proxy on every call.
     */
    public static ICommonServiceInterface asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.transsion.apiinvoke.ipc.ICommonServiceInterface");
      if ((localInterface != null) && ((localInterface instanceof ICommonServiceInterface)))
        return (ICommonServiceInterface)localInterface;
      return new ICommonServiceInterface.Stub.Proxy(binder);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      String str;
      ParcelRequest request;
      // Answering INTERFACE_TRANSACTION with the descriptor lets a caller check which interface
      // this binder implements.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString("com.transsion.apiinvoke.ipc.ICommonServiceInterface");
        return true;
      }

      switch (code)
      {
      case TRANSACTION_serviceCall:
        data.enforceInterface("com.transsion.apiinvoke.ipc.ICommonServiceInterface");
        // The leading int is a presence flag: 0 means the caller passed null, and nonzero means a
        // ParcelRequest body follows. This mirrors the write order in Proxy.serviceCall.
        if (data.readInt() != 0) {
          request = ParcelRequest.CREATOR.createFromParcel(data);
        } else {
          request = null;
        }
        // The callback binder is read after the request, matching the proxy's write order; a null
        // binder becomes a null callback.
        boolean bool = serviceCall(request, IRemoteCallback.Stub.asInterface(data.readStrongBinder()));
        // The status header must come before the result so that Proxy's readException finds it
        // ahead of readInt.
        reply.writeNoException();
        reply.writeInt(bool ? 1 : 0);
        return true;
      case TRANSACTION_serviceCallWithChain:
        data.enforceInterface("com.transsion.apiinvoke.ipc.ICommonServiceInterface");
        if (data.readInt() != 0) {
          request = ParcelRequest.CREATOR.createFromParcel(data);
        } else {
          request = null;
        }
        ParcelInvokeChain chain;
        // Second presence flag, for the chain; reading the fields out of order would misparse
        // every field after it.
        if (data.readInt() != 0) {
          chain = ParcelInvokeChain.CREATOR.createFromParcel(data);
        } else {
          chain = null;
        }
        bool = serviceCallWithChain(request, chain, IRemoteCallback.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        reply.writeInt(bool ? 1 : 0);
        return true;
      case TRANSACTION_getSession:
        data.enforceInterface("com.transsion.apiinvoke.ipc.ICommonServiceInterface");
        IServiceSession session = getSession(data.readString());
        reply.writeNoException();
        // A null session is sent as a null binder, which the proxy's asInterface turns back into
        // null.
        reply.writeStrongBinder(session != null ? session.asBinder() : null);
        return true;
      case TRANSACTION_getServiceVersion:
        data.enforceInterface("com.transsion.apiinvoke.ipc.ICommonServiceInterface");
        str = getServiceVersion();
        reply.writeNoException();
        reply.writeString(str);
        return true;
      case TRANSACTION_updateApiSwitchConfig:
        data.enforceInterface("com.transsion.apiinvoke.ipc.ICommonServiceInterface");
        str = data.readString();
        updateApiSwitchConfig(str);
        reply.writeNoException();
        return true;
      }

      // Unknown codes go to Binder's default handling, which reports them as not handled.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements ICommonServiceInterface {
      /**
       * Handle to the remote Stub; every method transacts on it.
       */
      private IBinder mRemote;
      /**
       * Fallback shared by all Proxy instances; setDefaultImpl refuses to replace a value once one
       * is set.
       */
      public static ICommonServiceInterface sDefaultImpl;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return "com.transsion.apiinvoke.ipc.ICommonServiceInterface";
      }

      public boolean serviceCall(ParcelRequest request, IRemoteCallback callback) throws RemoteException {
        // Both parcels come from the platform pool and are recycled in finally, so they are
        // released even when transact or readException throws; the result is read before that
        // happens.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          // Write order is token, request flag and body, then callback binder, which is exactly
          // the order onTransact reads in.
          data.writeInterfaceToken("com.transsion.apiinvoke.ipc.ICommonServiceInterface");
          if (request != null) {
            data.writeInt(1);
            request.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // Flags 0 make this a blocking two-way call. transact returns false when the remote side
          // did not handle the code. Only in that case, and only if a default implementation is
          // registered, the default answers instead of the reply being read.
          if ((!this.mRemote.transact(Stub.TRANSACTION_serviceCall, data, reply, 0)) && (ICommonServiceInterface.Stub.getDefaultImpl() != null)) {
            return ICommonServiceInterface.Stub.getDefaultImpl().serviceCall(request, callback);
          }
          // Rethrows any exception the remote side recorded, then reads the boolean, which was
          // sent as 1 or 0.
          reply.readException();
          return reply.readInt() != 0;
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean serviceCallWithChain(ParcelRequest request, ParcelInvokeChain chain, IRemoteCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          // Write order is token, request flag and body, chain flag and body, then callback
          // binder, mirroring the serviceCallWithChain case in onTransact.
          data.writeInterfaceToken("com.transsion.apiinvoke.ipc.ICommonServiceInterface");
          if (request != null) {
            data.writeInt(1);
            request.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          if (chain != null) {
            data.writeInt(1);
            chain.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          if ((!this.mRemote.transact(Stub.TRANSACTION_serviceCallWithChain, data, reply, 0)) && (ICommonServiceInterface.Stub.getDefaultImpl() != null)) {
            return ICommonServiceInterface.Stub.getDefaultImpl().serviceCallWithChain(request, chain, callback);
          }
          reply.readException();
          return reply.readInt() != 0;
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public IServiceSession getSession(String clientId) throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.transsion.apiinvoke.ipc.ICommonServiceInterface");
          data.writeString(clientId);
          if ((!this.mRemote.transact(Stub.TRANSACTION_getSession, data, reply, 0)) && (ICommonServiceInterface.Stub.getDefaultImpl() != null)) {
            return ICommonServiceInterface.Stub.getDefaultImpl().getSession(clientId);
          }
          reply.readException();
          // A null binder yields null, a binder from this process yields the local session object,
          // and any other binder yields a session proxy.
          return IServiceSession.Stub.asInterface(reply.readStrongBinder());
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      public String getServiceVersion() throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.transsion.apiinvoke.ipc.ICommonServiceInterface");
          if ((!this.mRemote.transact(Stub.TRANSACTION_getServiceVersion, data, reply, 0)) && (ICommonServiceInterface.Stub.getDefaultImpl() != null)) {
            return ICommonServiceInterface.Stub.getDefaultImpl().getServiceVersion();
          }
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      public void updateApiSwitchConfig(String config) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.transsion.apiinvoke.ipc.ICommonServiceInterface");
          data.writeString(config);
          // Same fallback rule as the other methods with the test inverted. If the code was
          // handled, or no default is registered, the reply status is read; otherwise the default
          // implementation gets the call. Nothing is returned either way.
          if ((this.mRemote.transact(Stub.TRANSACTION_updateApiSwitchConfig, data, reply, 0)) || (ICommonServiceInterface.Stub.getDefaultImpl() == null)) {
            reply.readException();
            return;
          }
          ICommonServiceInterface.Stub.getDefaultImpl().updateApiSwitchConfig(config);
          return;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    /**
     * Sets the shared fallback at most once. A call after a successful one throws
     * IllegalStateException. A null argument returns false and leaves the slot empty, so a later
     * non-null call can still succeed.
     */
    public static boolean setDefaultImpl(ICommonServiceInterface impl)
    {
      if (Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    public static ICommonServiceInterface getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
  }

  /**
   * No-op implementation: calls report false or null, and asBinder returns null, so it has no
   * binder to send across processes.
   */
  static class Default
    implements ICommonServiceInterface
  {
    public boolean serviceCall(ParcelRequest req, IRemoteCallback callback) throws RemoteException
    {
      return false;
    }
    public boolean serviceCallWithChain(ParcelRequest req, ParcelInvokeChain chain, IRemoteCallback invoke) throws RemoteException
    {
      return false;
    }
    public IServiceSession getSession(String clientId) throws RemoteException {
      return null;
    }

    public String getServiceVersion() throws RemoteException {
      return null;
    }

    public void updateApiSwitchConfig(String config) throws RemoteException {
    }

    public IBinder asBinder() {
      return null;
    }
  }
}
