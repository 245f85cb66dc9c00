/*
 * Binder contract for a remote interceptor that receives a parcelled invocation chain and answers
 * either with a boolean (processChain) or with a full ParcelResponse (processChainV2). Stub
 * decodes transactions in the implementing process and dispatches them to the two abstract
 * methods. Proxy encodes the chain for callers in another process, and asInterface chooses between
 * the local object and a Proxy. When the remote side does not handle a code, Proxy falls back to a
 * default implementation that can be set only once.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteInterceptor extends IInterface
{
  boolean processChain(ParcelInvokeChain parcelInvokeChain)
    throws RemoteException;
  
  ParcelResponse processChainV2(ParcelInvokeChain parcelInvokeChain)
    throws RemoteException;
  
  public static abstract class Stub extends Binder
    implements IRemoteInterceptor
  {
    private static final String DESCRIPTOR = "com.transsion.apiinvoke.ipc.IRemoteInterceptor";
    /**
     * Codes shared by Stub and Proxy; the remote end must map the same numbers to the same
     * methods.
     */
    static final int TRANSACTION_processChain = 1;
    static final int TRANSACTION_processChainV2 = 2;
    
    public Stub()
    {
      attachInterface(this, "com.transsion.apiinvoke.ipc.IRemoteInterceptor");
    }

    public static IRemoteInterceptor asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.transsion.apiinvoke.ipc.IRemoteInterceptor");
      if ((localInterface != null) && ((localInterface instanceof IRemoteInterceptor)))
        return (IRemoteInterceptor)localInterface;
      return new Stub.Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      ParcelInvokeChain chain;
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString("com.transsion.apiinvoke.ipc.IRemoteInterceptor");
        return true;
      }

      switch (code)
      {
      case TRANSACTION_processChain:
        data.enforceInterface("com.transsion.apiinvoke.ipc.IRemoteInterceptor");
        // Presence flag written by Proxy: 0 means a null chain, and any other value means a
        // ParcelInvokeChain body follows.
        if (data.readInt() != 0)
          chain = ParcelInvokeChain.CREATOR.createFromParcel(data);
        else {
          chain = null;
        }
        boolean bool = processChain(chain);
        reply.writeNoException();
        reply.writeInt(bool ? 1 : 0);
        return true;
      case TRANSACTION_processChainV2:
        data.enforceInterface("com.transsion.apiinvoke.ipc.IRemoteInterceptor");
        if (data.readInt() != 0)
          chain = ParcelInvokeChain.CREATOR.createFromParcel(data);
        else {
          chain = null;
        }
        ParcelResponse response = processChainV2(chain);
        reply.writeNoException();
        // The response gets its own presence flag after the status header. Write flag 1 is
        // PARCELABLE_WRITE_RETURN_VALUE, marking the object as a return value.
        if (response != null) {
          reply.writeInt(1);
          response.writeToParcel(reply, 1);
        } else {
          reply.writeInt(0);
        }
        return true;
      }

      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IRemoteInterceptor {
      private IBinder mRemote;
      /**
       * Fallback shared by every Proxy of this interface, filled through Stub.setDefaultImpl.
       */
      public static IRemoteInterceptor sDefaultImpl;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return "com.transsion.apiinvoke.ipc.IRemoteInterceptor";
      }

      public boolean processChain(ParcelInvokeChain chain) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.transsion.apiinvoke.ipc.IRemoteInterceptor");
          if (chain != null) {
            data.writeInt(1);
            chain.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // Blocking two-way call. If the remote side leaves the code unhandled and a default is
          // registered, that default answers instead.
          if ((!this.mRemote.transact(Stub.TRANSACTION_processChain, data, reply, 0)) && (IRemoteInterceptor.Stub.getDefaultImpl() != null)) {
            return IRemoteInterceptor.Stub.getDefaultImpl().processChain(chain);
          }
          reply.readException();
          // readException first rethrows any error the remote side recorded; then a nonzero reply
          // int means true.
          return reply.readInt() != 0;
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public ParcelResponse processChainV2(ParcelInvokeChain chain) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.transsion.apiinvoke.ipc.IRemoteInterceptor");
          if (chain != null) {
            data.writeInt(1);
            chain.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          if ((!this.mRemote.transact(Stub.TRANSACTION_processChainV2, data, reply, 0)) && (IRemoteInterceptor.Stub.getDefaultImpl() != null)) {
            return IRemoteInterceptor.Stub.getDefaultImpl().processChainV2(chain);
          }
          reply.readException();
          ParcelResponse response;
          // Mirrors the stub's write: flag 0 gives null, otherwise the response is rebuilt from
          // the reply before the parcel is recycled.
          if (reply.readInt() != 0)
            response = ParcelResponse.CREATOR.createFromParcel(reply);
          else {
            response = null;
          }
          return response;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    /**
     * Once-only registration: throws if a default is already set, while a null argument returns
     * false without setting anything.
     */
    public static boolean setDefaultImpl(IRemoteInterceptor impl)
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

    public static IRemoteInterceptor getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
  }

  /**
   * No-op implementation that returns false, a null response and a null binder.
   */
  static class Default
    implements IRemoteInterceptor
  {
    public boolean processChain(ParcelInvokeChain chain)
      throws RemoteException
    {
      return false;
    }
    public ParcelResponse processChainV2(ParcelInvokeChain chain) throws RemoteException {
      return null;
    }

    public IBinder asBinder() {
      return null;
    }
  }
}
