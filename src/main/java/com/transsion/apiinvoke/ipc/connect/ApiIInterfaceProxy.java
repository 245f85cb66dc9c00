/*
 * Wraps a binder interface so that, when its remote process dies, the held reference is dropped
 * and an optional callback is told. The constructor links a death recipient. On death, remove()
 * clears the interface first and then Callback.binderDied runs, so from then on getInterface()
 * returns null and isConnected() returns false.
 */
package com.transsion.apiinvoke.ipc.connect;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * IInterface 代理类 ,接口存在失去链接风险，因此增加死亡通知接口回调
 *
 * @see ApiIInterfaceProxy.Callback

 * @see IInterface
 */
public class ApiIInterfaceProxy<T extends IInterface> {

    private T hookInterFace;
    Callback mCallback;

    public ApiIInterfaceProxy(T hookInterface) {
        hookInterFace = hookInterface;

        IBinder iBinder = hookInterFace.asBinder();
        try {
            // linkToDeath throws RemoteException when the binder's process is already gone. That
            // exception is swallowed, so no death notice will follow, and isConnected() is then
            // the only thing that reports the loss.
            iBinder.linkToDeath(new MyDeathRecipient(), 0);
        } catch (RemoteException e) {
            // ignore
        }
    }

    public ApiIInterfaceProxy(T hookInterface, Callback callback) {
        this(hookInterface);
        mCallback = callback;
    }

    public synchronized T getInterface() {
        return hookInterFace;
    }

    public boolean isConnected() {
        T currentInterface = hookInterFace;
        return currentInterface != null && currentInterface.asBinder().isBinderAlive();
    }

    public synchronized void remove() {
        hookInterFace = null;
    }

    private class MyDeathRecipient implements IBinder.DeathRecipient {

        @Override
        public void binderDied() {
            remove();
            Callback callback = mCallback;
            if (callback != null) {
                callback.binderDied();
            }
        }
    }

    /**
     * 死亡通知回调
     *
     * @see MyDeathRecipient#binderDied()
     */
    public interface Callback {
        void binderDied();
    }
}
