/*
 * Binds to one remote service component and keeps the resulting ICommonServiceInterface and a
 * SessionClient for this side's package name. bindRemoteSync issues a bind with BIND_AUTO_CREATE.
 * Off the main thread it then polls isConnected with sleeps until onServiceConnected has stored
 * the interface or the retry limit is reached. The isConnecting flag is shared by the bind loop
 * and the connection callbacks, so that a pending bind is not issued again. Binder death,
 * onServiceDisconnected and unbindRemote all end in the same teardown, which clears the interface
 * and releases the session.
 */
package com.transsion.apiinvoke.ipc.connect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.ipc.ICommonServiceInterface;
import com.transsion.apiinvoke.ipc.IServiceSession;
import com.transsion.apiinvoke.ipc.session.client.SessionClient;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 远端链接管理，包括远端链接，以及远端接口，session的获取
 */
public class ApiRemoteConnection implements IRemoteConnection<ComponentName>, ServiceConnection, IBinder.DeathRecipient {

    private static final String TAG = "ApiRemoteConnection";
    /**
     * Delay in milliseconds; the retry loop sleeps twice this long off the main thread, and the
     * main thread does not wait.
     */
    private static final long CONNECT_WAIT_TIME = 2 * 100;
    /**
     * With 6 attempts a failed bind waits about 2.4 s on threads other than the main thread before
     * giving up.
     */
    private static final int MAX_RETRY_TIMES = 6;

    /**
     * 远端服务全路径
     */
    private final ComponentName mComponent;
    private final String packageName;
    /**
     * Set when a bind is issued. It is reset by onServiceConnected, a disconnect, a successful
     * connected check or the retry limit. While it is set, bindServiceSync does not call
     * bindService again and only polls.
     */
    private final AtomicBoolean isConnecting = new AtomicBoolean(false);


    /**
     * Created on the first connection. On a later connection while it is still set, the same
     * holder is updated in place, so a reference obtained from getServiceInterface sees the new
     * interface. Teardown sets it back to null.
     */
    private CommonServiceInterfaceGet mServiceInterface;
    private SessionClient mSessionClient;

    public ApiRemoteConnection(ComponentName componentName, String packageName) {
        mComponent = componentName;
        this.packageName = packageName;
    }

    @Override
    public boolean bindRemoteSync(Context context) {
        return bindServiceSync(context, 0, MAX_RETRY_TIMES);
    }

    /**
     * Each call is one attempt, and the next attempt is a recursive call. Example on a worker
     * thread where the service never connects: the call with currentTimes 0 issues the bind. Calls
     * 0 to 5 each sleep 400 ms and recurse. The call with currentTimes 6 then logs a timeout,
     * clears isConnecting and returns false.
     */
    private boolean bindServiceSync(final Context context, final int currentTimes, final int maxTimes) {
        if (currentTimes >= maxTimes) {
            isConnecting.set(false);
            ApiInvokeLog.logWarning(TAG, "bindServiceAsync timeout component = " + mComponent);
            return false;
        }

        // Only an attempt that finds the flag clear issues bindService. Later recursive attempts
        // find it set and go straight to polling. Since bindRemoteService returns false, control
        // falls through to the isConnected check.
        if (!isConnecting.get()) {
            isConnecting.set(true);
            boolean isBound = bindRemoteService(context);
            if (isBound) {
                return checkConnect();
            }
        }

        // Catches a connection made by an earlier bind, or one that arrived between attempts.
        if (isConnected()) {
            isConnecting.set(false);
            return true;
        }

        // onServiceConnected is delivered on the main thread, so the main thread cannot wait for it.
        boolean isMainLooper = Looper.myLooper() == Looper.getMainLooper();
        // On the main thread the method returns false after the single bind request. If the
        // connection arrives later, onServiceConnected stores it, and the next isConnected call
        // sees it.
        if (isMainLooper) {
            isConnecting.set(false);
            return false;
        }
        // Interruption is only printed, and the loop goes on to the next attempt.
        try {
            if (isMainLooper) {
                Thread.sleep(200);
            } else {
                Thread.sleep(200 * 2);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int nextTimes = currentTimes + 1;
        ApiInvokeLog.logInfo(TAG, "bindServiceAsync component " + mComponent + "currentTimes = " + nextTimes + " isMainLooper " + isMainLooper);
        if (isConnected()) {
            isConnecting.set(false);
            ApiInvokeLog.logInfo(TAG, "bindServiceAsync isConnected component " + mComponent + " currentTimes = " + nextTimes);
            return true;
        }

        // Recursion depth is bounded by maxTimes, so the stack grows by at most MAX_RETRY_TIMES
        // frames.
        return bindServiceSync(context, nextTimes, maxTimes);
    }

    /**
     * 链接检查
     *
     * @return 链接成功与否
     */
    private boolean checkConnect() {
        // isConnecting is cleared only on success. On failure the flag stays set.
        if (isConnected()) {
            ApiInvokeLog.logInfo(TAG, "bindServiceAsync already connected component " + mComponent);
            isConnecting.set(false);
            return true;
        }
        return false;
    }

    /**
     * 绑定远端Service服务
     *
     * @param context 绑定服务需要用到的 content
     * @return 始终返回 false，连接结果由调用方轮询确认
     */
    protected boolean bindRemoteService(Context context) {
        try {
            ApiInvokeLog.logInfo(TAG, "bindServiceAsync start component = " + mComponent);
            Intent intent = new Intent();
            intent.setComponent(mComponent);

            // The framework later delivers onServiceConnected to this object. The boolean result
            // here is only logged.
            boolean success = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            ApiInvokeLog.logInfo(TAG, "bindServiceAsync end component " + mComponent + " success " + success);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public void binderDied() {
        // Unlinks this recipient from the dead binder, swallowing any exception, then runs the
        // same teardown as a framework disconnect.
        CommonServiceInterfaceGet serviceInterface = mServiceInterface;
        if (serviceInterface != null) {
            try {
                IInterface iInterface = serviceInterface.getInterface();
                if (iInterface != null) {
                    iInterface.asBinder().unlinkToDeath(this, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        onServiceDisconnected(mComponent);
    }

    public ICommonServiceInterface getCommonApiService() {
        CommonServiceInterfaceGet serviceInterface = mServiceInterface;
        if (serviceInterface == null) {
            return null;
        }
        ICommonServiceInterface realInterface = serviceInterface.getInterface();
        // A holder that still references a dead binder yields null here. isConnected is built on
        // this check, so it turns false as soon as the binder dies, even before teardown runs.
        return (realInterface == null || !realInterface.asBinder().isBinderAlive()) ? null : realInterface;
    }

    @Override
    public CommonServiceInterfaceGet getServiceInterface() {
        return mServiceInterface;
    }

    @Override
    public SessionClient getSession() {
        return mSessionClient;
    }

    @Override
    public boolean isConnected() {
        return getCommonApiService() != null;
    }

    @Override
    public boolean isConnecting() {
        // Reports false once connected, even if the flag has not yet been reset.
        return !isConnected() && isConnecting.get();
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        ApiInvokeLog.logWarning(TAG, "onServiceConnected channel >> " + name + " binder != null " + (service != null));
        try {
            ICommonServiceInterface commonServiceInterface =
                    ICommonServiceInterface.Stub.asInterface(service);
            // Runs before the interface is stored, so if linkToDeath throws, mServiceInterface
            // keeps its previous value.
            service.linkToDeath(this, 0);
            CommonServiceInterfaceGet serviceInterface = mServiceInterface;
            if (serviceInterface == null) {
                mServiceInterface = new ServiceInterfaceGet(commonServiceInterface);
            } else {
                // Only a ServiceInterfaceGet holder is updated. Any other
                // CommonServiceInterfaceGet keeps its old interface.
                if (serviceInterface instanceof ServiceInterfaceGet) {
                    ((ServiceInterfaceGet) serviceInterface).updateServiceInterface(commonServiceInterface);
                }
            }

            String servicePackageName = name.getPackageName();

            // This is a binder call into the service and may return null.
            // CommonServiceInterfaceStub does so when no acceptor is registered for the package.
            // SessionClient is built with whatever comes back.
            IServiceSession serviceSession = commonServiceInterface.getSession(packageName);
            mSessionClient = new SessionClient(serviceSession, servicePackageName, packageName);
            ApiInvokeLog.logWarning(TAG, "onServiceConnected, CREATE SESSION:: packageName " + packageName + " to " + servicePackageName);

        } catch (Exception e) {
            ApiInvokeLog.logWarning(TAG, "onServiceConnected, call connected error " + name + "\n");
            e.printStackTrace();
        } finally {
            isConnecting.set(false);
        }
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (mServiceInterface != null) {
            ApiInvokeLog.logWarning(TAG, "onServiceDisconnected channel >> " + name);
            mServiceInterface = null;
        }
        SessionClient sessionClient = mSessionClient;
        if (sessionClient != null) {
            sessionClient.release();
            mSessionClient = null;
        }
        isConnecting.set(false);
    }


    @Override
    public void unbindRemote(Context context) {
        // The framework does not call onServiceDisconnected after an unbindService, so the
        // teardown is run here directly.
        context.unbindService(this);
        onServiceDisconnected(mComponent);
    }


    /**
     * 远端服务组件
     *
     * @return 远端服务的 ComponentName
     */
    @Override
    public ComponentName remoteDesc() {
        return mComponent;
    }


    /**
     * Mutable holder, so a reconnect can swap the interface without replacing the object that
     * callers already hold.
     */
    private static class ServiceInterfaceGet implements CommonServiceInterfaceGet {
        private ICommonServiceInterface mServiceInterface;

        public ServiceInterfaceGet(ICommonServiceInterface serviceInterface) {
            updateServiceInterface(serviceInterface);
        }

        @Override
        public ICommonServiceInterface getInterface() {
            return mServiceInterface;
        }

        public void updateServiceInterface(ICommonServiceInterface serviceInterface) {
            mServiceInterface = serviceInterface;
        }
    }

}
