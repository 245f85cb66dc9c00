// Replaces the bus host (package com.transsion.kolun.aiservice: its binder provider and the bus
// and subscribe services behind it), which cannot be had. A plain stand-in: it hands out the two
// bus binders the client asks for, keeps the channels programs register, connects a client to a
// channel by binding the registered component, and passes publishes to every registered process.
package com.transsion.kolun.ralrarix;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.transsion.apiinvoke.ipc.APIPublisher;
import com.transsion.apiinvoke.ipc.APISubscribeCenter;
import com.transsion.apiinvoke.ipc.ICommonServiceInterface;
import com.transsion.apiinvoke.ipc.IRemoteAPIConnection;
import com.transsion.apiinvoke.ipc.IRemoteInterceptor;
import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelPublishData;
import com.transsion.apiinvoke.ipc.ParcelPublisher;
import com.transsion.apiinvoke.subscribe.Publisher;
import com.transsion.kolun.ralrarix.common.BinderCursor;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RalraRixProvider extends ContentProvider {
    public static final String VERSION = "1.5.141";
    // One host per process, like the real one: the registry outlives a provider instance.
    private static final Bus bus = new Bus();
    private static final SubscribeBus subscribeBus = new SubscribeBus();

    @Override
    public boolean onCreate() {
        bus.context = getContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String name = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : "";
        IBinder binder = "ralraRixService".equals(name) ? bus : "subscribeService".equals(name) ? subscribeBus : null;
        return binder == null ? null : new BinderCursor(new String[]{"binder"}, binder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** The channel registry and connector. */
    static class Bus extends IRalraRixServer.Stub {
        private volatile Context context;
        private final Map<String, String[]> apis = new ConcurrentHashMap<>();
        private final Map<String, ComponentName> components = new ConcurrentHashMap<>();
        private final Map<String, ServiceConnection> connections = new ConcurrentHashMap<>();

        @Override
        public boolean registerService(String channelName, String[] apiNames, ComponentName componentName) {
            apis.put(channelName, apiNames != null ? apiNames : new String[0]);
            if (componentName != null && !componentName.getClassName().isEmpty()) {
                components.put(channelName, componentName);
            }
            return true;
        }

        @Override
        public void unRegisterService(String channelName) {
            disconnectChannel(channelName);
            apis.remove(channelName);
            components.remove(channelName);
        }

        @Override
        public ComponentName getComponentName(String apiName) {
            return components.get(findChannel(apiName));
        }

        @Override
        public boolean isChannelRegistered(String channelName) {
            return apis.containsKey(channelName);
        }

        @Override
        public String findChannel(String apiName) {
            for (Map.Entry<String, String[]> entry : apis.entrySet()) {
                if (Arrays.asList(entry.getValue()).contains(apiName)) {
                    return entry.getKey();
                }
            }
            return "";
        }

        /** Binds the channel's component; the client hears of the service through its connection. */
        @Override
        public boolean bindRemoteServer(String channelName, Bundle extra, IRemoteAPIConnection client) {
            ComponentName component = components.get(channelName);
            if (component == null || client == null) {
                return false;
            }
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Bundle info = new Bundle();
                    info.putString("ralraRixVersion", VERSION);
                    try {
                        client.onConnected(info, ICommonServiceInterface.Stub.asInterface(service));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    connections.remove(channelName);
                    try {
                        client.onDisconnected(channelName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };
            boolean bound = context.bindService(new Intent().setComponent(component), connection, Context.BIND_AUTO_CREATE);
            if (bound) {
                connections.put(channelName, connection);
            }
            return bound;
        }

        @Override
        public boolean disconnectChannel(String channelName) {
            ServiceConnection connection = connections.remove(channelName);
            if (connection != null) {
                context.unbindService(connection);
            }
            return connection != null;
        }

        @Override
        public boolean isChannelConnected(String channelName) {
            return connections.containsKey(channelName);
        }

        @Override
        public String getRalraRixVersion() {
            return VERSION;
        }

        @Override
        public String[] listNames() {
            return apis.keySet().toArray(new String[0]);
        }

        @Override
        public String[] queryServices(String channelName) {
            return apis.get(channelName);
        }
    }

    /** Publishes between processes: every registered process gets every publish. */
    static class SubscribeBus extends ISubscribeBusServer.Stub {
        private final Map<String, APIPublisher> publishers = new ConcurrentHashMap<>();
        private final Map<String, Integer> counts = new ConcurrentHashMap<>();
        private final APISubscribeCenter center = new APISubscribeCenter.Stub() {
            @Override
            public String getServiceVersion() {
                return VERSION;
            }

            @Override
            public void onPublishData(ParcelPublishData data) {
                onSafePublishData(data, null, null);
            }

            @Override
            public void onSafePublishData(ParcelPublishData data, ParcelInvokeChain chain, IRemoteInterceptor interceptor) {
                for (APIPublisher publisher : publishers.values()) {
                    try {
                        if (chain != null) {
                            publisher.onPublishDataWithChain(data, chain);
                        } else {
                            publisher.onPublishData(data);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSubscribe(ParcelPublisher publisher, String subscriber, int count) {
                counts.put(key(publisher.getPublisher()) + "|" + subscriber, count);
            }

            @Override
            public void onUnSubscribe(ParcelPublisher publisher, String subscriber, int count) {
                counts.put(key(publisher.getPublisher()) + "|" + subscriber, count);
            }
        };

        private static String key(Publisher publisher) {
            return publisher.host.channel + "#" + publisher.host.apiName + "#" + publisher.matcher;
        }

        @Override
        public APISubscribeCenter getSubscribeCenter() {
            return center;
        }

        @Override
        public void registerSubscribeManager(String processName, String channelName, APIPublisher publisher) {
            publishers.put(processName + "/" + channelName, publisher);
        }

        @Override
        public void unRegisterSubscribeManager(String processName, String channelName) {
            publishers.remove(processName + "/" + channelName);
        }

        @Override
        public APIPublisher getChannel(String processName, String channelName) {
            return publishers.get(processName + "/" + channelName);
        }

        @Override
        public String[] getServices() {
            return publishers.keySet().toArray(new String[0]);
        }

        @Override
        public int findSubscribeTypeCount(String channel, String apiName, String matcher) {
            String prefix = channel + "#" + apiName + "#" + matcher + "|";
            int total = 0;
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    total += entry.getValue();
                }
            }
            return total;
        }
    }
}
