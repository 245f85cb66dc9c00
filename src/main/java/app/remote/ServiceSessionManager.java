/*
 * Per-channel service-side handle that lets clients register a ClientCallback and post data, with
 * each call screened by the InterceptorManager singleton against the caller's PathChain.
 * getInstance creates one instance per token on first use and keeps them in a static map. register
 * stores the callback and links a death recipient that removes it when the client dies. It also
 * records the chain's last InvokePath keyed by the callback's list index, and unregister removes
 * the path at that index. Data that passes the screen goes to dispatchDataChange with a
 * ResponseForwarder for the reply.
 */
package app.remote;

import android.os.RemoteException;

import app.channel2.ApiResult;
import app.channel2.InvokePath;
import app.channel2.PathChain;
import app.channel2.TransformData;
import app.parcel.ClientCallback;
import app.parcel.ParcelCallback;
import app.parcel.ServiceHandle;

import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelResponse;
import com.transsion.apiinvoke.ipc.ParcelTransformData;

import logging2.ApiLogger;

import api.ResultCallback;

import interceptor.InterceptorManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 接口实现类
 *
 */
public class ServiceSessionManager extends ServiceHandle.Stub {
    /**
     * A callback's position in this list is the key used in invokePaths.
     */
    private final List<ClientCallback> clients = new CopyOnWriteArrayList<>();

    private final Map<Integer, InvokePath> invokePaths = new ConcurrentHashMap<>();//路径和client管理

    private final List<DataListener> dataListeners = new CopyOnWriteArrayList<>();

    /**
     * 转发数据给监听器
     */
    private void dispatchDataChange(TransformData data, PathChain chain, ResultCallback callback) {
        DataListener[] listenerArray = new DataListener[dataListeners.size()];
        dataListeners.toArray(listenerArray);

        ApiLogger.logInfo("ServiceSessionManager", "dispatchDataChange listeners size "
                + listenerArray.length);

        //首先调用service的监听器
        if (listenerArray.length > 0) {
            final DataListener dataListener = listenerArray[0];
            // DataListener 没有可调用的处理方法
            throw new NullPointerException();
        }
    }

    /**
     * 单例配置.
     * <p>
     * 多通道情况
     */
    private static Map<String, ServiceSessionManager> instances = new ConcurrentHashMap<>();

    /**
     * The method is synchronized, so each distinct token gets exactly one instance and repeated
     * calls with that token return it.
     */
    public static synchronized ServiceSessionManager getInstance(String token) {
        if (!instances.containsKey(token)) {
            synchronized (ServiceSessionManager.class) {
                if (!instances.containsKey(token)) {
                    instances.put(token, new ServiceSessionManager());
                }
            }
        }
        return instances.get(token);
    }

    /**
     * client 死亡
     */
    private void onClientDied(ClientCallback clientCallback) {
        clients.remove(clientCallback);
        ApiLogger.logInfo("ServiceSessionManager", "register remove client death "
                + clientCallback);
    }

    @Override
    public boolean postClientData(ParcelTransformData data, ParcelInvokeChain chain,
                     ParcelCallback callback) {
        //1.data输出
        if (data == null) {
            ApiLogger.logWarning("ServiceSessionManager", "acceptData error null data");
            // Null data is refused with false before any interception happens.
            return false;
        }


        //2.拦截器验证
        PathChain path = chain.getChain();
        // On false nothing is dispatched and the callback is never called; the caller learns of
        // the refusal only through the false return.
        boolean workToService = InterceptorManager.getInstance().processChain(path);

        if (workToService) {
            //3.转发给 DataListener处理
            dispatchDataChange(data.getData(), path, new ResponseForwarder(callback));
            // True means the data was handed on for dispatch, not that a result was produced.
            return true;
        } else {
            ApiLogger.logWarning("ServiceSessionManager",
                    "postClientData InterceptorManager processChain false process "
                            + path.peekLast());
        }
        return false;
    }

    @Override
    public void unregister(ClientCallback unregisterParam) {
        synchronized (clients) {
            if (unregisterParam == null) {
                // A null callback is ignored.
                return;
            }

            // The index is read before removal because indexOf would return -1 afterwards; for
            // example, a callback at position 2 removes the invokePaths entry keyed 2.
            int index = clients.indexOf(unregisterParam);
            boolean remove = clients.remove(unregisterParam);

            if (remove && index >= 0) {
                invokePaths.remove(index);
            }
            ApiLogger.logInfo("ServiceSessionManager",
                    "unRegister " + unregisterParam + " removed " + remove);
        }
    }

    @Override
    public boolean register(ClientCallback clientCallback, ParcelInvokeChain chain) {
        if (clientCallback == null) {
            ApiLogger.logInfo("ServiceSessionManager", "client == null ");
            return false;
        }

        boolean isPermit = true;
        PathChain path = chain.getChain();
        // A rejected client is neither stored nor linked for death.
        isPermit = InterceptorManager.getInstance().processChain(path);

        if (!isPermit) {
            ApiLogger.logWarning("ServiceSessionManager",
                    "register InterceptorManager processChain false process "
                            + path.peekLast());

            return false;
        }

        synchronized (clients) {
            int index = clients.indexOf(clientCallback);
            if (index >= 0) {
                ClientCallback callback = clients.get(index);

                // The same callback already registered with a live binder returns true without
                // relinking or updating its stored path.
                if (callback.asBinder().isBinderAlive()) { //已注册
                    ApiLogger.logInfo("ServiceSessionManager", "already registered client ");
                    return true;
                } else {
                    // A stale entry whose binder is dead is dropped, and registration carries on
                    // as for a new client.
                    clients.remove(callback);
                    ApiLogger.logInfo("ServiceSessionManager",
                            "already registered remove invalid client ");
                }
            }

            try {
                clientCallback.asBinder().linkToDeath(
                        () -> ServiceSessionManager.this.onClientDied(clientCallback), 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            clients.add(clientCallback);
            // The path stored is the chain's last hop, and a null last hop stores nothing.
            InvokePath last = path.peekLast();

            if (last != null) {
                // The key is the callback's new position, so the third registered client is stored
                // under key 2.
                invokePaths.put(clients.indexOf(clientCallback), last); //存储路径
                ApiLogger.logInfo("ServiceSessionManager",
                        "register add invoke path map " + last);
            }
        }
        ApiLogger.logInfo("ServiceSessionManager", "register " + clientCallback);
        return true;
    }

    public interface DataListener {
    }

    /**
     * 异步回调
     */
    private static class ResponseForwarder implements ResultCallback {

        private ParcelCallback callback;

        public ResponseForwarder(ParcelCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(ApiResult response) {
            try {
                // Replies are sent only while the client's binder is alive, and a RemoteException
                // during the send is printed and swallowed.
                if (callback != null && callback.asBinder().isBinderAlive()) {
                    callback.onResponse(new ParcelResponse<>(response));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
