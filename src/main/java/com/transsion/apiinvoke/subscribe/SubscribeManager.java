/*
 * Keeps one subscription hub per Publisher.Host. The hubs live in a static map and getInstance
 * creates them on first use. Each hub keys three registries by matcher: callbacks that receive
 * published data, subscribe-change listeners told about each subscribe and unsubscribe, and count
 * listeners fed through onSubscribeCountChange. An optional static global listener hears every
 * subscribe and unsubscribe before the local listeners. It is also asked to refresh its view when
 * a count listener registers, and refreshSubscribeCount replays the current counts to it.
 * getAllSubscribeHostInfo snapshots the callback counts of all hosts as SubscribeHostInfo objects.
 */
package com.transsion.apiinvoke.subscribe;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.invoke.InvokeChain;
import com.transsion.apiinvoke.invoke.api.ApiPublisher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 订阅管理器.
 */
public class SubscribeManager implements ApiPublisher, OnSubscribeCuntChangeListener {

    private final static String TAG = "SubscribeManager";
    /**
     * Keys compare by channel and apiName, so separately built but equal Host objects map to the
     * same manager.
     */
    private static volatile Map<Publisher.Host, SubscribeManager> instanceMap =
        new ConcurrentHashMap<>(); // 每个Host 对应的订阅者地图
    /**
     * Null means nothing is forwarded globally; hasLocalSubscribe and refreshSubscribeCount then
     * return early.
     */
    private static SubscribeCenterCountChangeListener sGlobalSubscribeNotify =
        null; // 全局订阅者监测器
    private static volatile SubscribeManager mDefault;// 默认的订阅管理器
    private final Map<String, List<OnSubscribeChangeListener>> mSubscribeChangeMap =
        new ConcurrentHashMap<>(); // 订阅变化的监听map
    private final Map<String, List<OnSubscribeCuntChangeListener>> mSubscribeCuntChangeMap =
        new ConcurrentHashMap<>(); // 订阅消息变化监听map
    /**
     * Each list is a CopyOnWriteArrayList created by addSubscribe. Empty lists are removed in
     * removeSubscribe.
     */
    private final Map<String, List<SubscribeCallback>> mSubscriberMap =
        new ConcurrentHashMap<>(); // 订阅者的回调
    /**
     * Set once at construction; every Publisher built for a notification or a publish carries this
     * host.
     */
    private Publisher.Host mPublisherHost; // 发布者的 Host


    private SubscribeManager(Publisher.Host host) {
        this.mPublisherHost = host;
    }

    /**
     * Runs under the class lock. Each host in instanceMap adds one SubscribeHostInfo, and only if
     * that manager has at least one matcher with callbacks.
     */
    public static synchronized List<SubscribeHostInfo> getAllSubscribeHostInfo() {
        final ArrayList<SubscribeHostInfo> subscribeInfoList = new ArrayList<>();
        final Set<Publisher.Host> hostInfos = instanceMap.keySet();
        for (Publisher.Host host : hostInfos) {
            updateSubscribeInfoList(host, subscribeInfoList);
        }
        return subscribeInfoList;
    }

    /**
     * Double-checked creation; the volatile field makes the instance fully visible to threads that
     * skip the lock. It is taken from getInstance, so getInstance(Publisher.DEFAULT) returns the
     * same manager.
     */
    public static SubscribeManager getDefault() {
        if (mDefault == null) {
            synchronized (SubscribeManager.class) {
                if (mDefault == null) {
                    mDefault = getInstance(Publisher.DEFAULT);
                }
            }
        }
        return mDefault;
    }

    /**
     * 获取订阅管理器.
     *
     * @param channel 通道
     * @param name    订阅的Host
     * @return SubscribeManager
     */
    public static SubscribeManager getInstance(String channel, String name) {
        // Builds a new Host each call, but Host equality by value means the same channel and name
        // always return the same manager.
        return getInstance(new Publisher.Host(channel, name));
    }

    /**
     * 是否有全局订阅设置.
     */
    public static synchronized boolean hasGlobalSubscribeNotify() {
        return sGlobalSubscribeNotify != null;
    }

    /**
     * 是否有本地的订阅对象.
     *
     * @return boolean
     */
    public static boolean hasLocalSubscribe() {
        // Returns false whenever no global listener is set, even if callbacks exist. Otherwise it
        // returns true once any manager has a subscriber callback or a count listener.
        if (sGlobalSubscribeNotify == null) {
            return false;
        }
        final Collection<SubscribeManager> managers = instanceMap.values();
        for (SubscribeManager manager : managers) {
            if (manager.mSubscriberMap.size() == 0 && manager.mSubscribeCuntChangeMap.size() == 0) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * 按当前订阅数通知订阅变化.
     *
     * @param matcher 订阅的标签
     */
    private void notifySubscribe(String matcher) {
        // A matcher with no list reports count 0. The count is read and sent while the map lock is
        // held, so addSubscribe and removeSubscribe cannot change it in between.
        synchronized (mSubscriberMap) {
            List<SubscribeCallback> list = mSubscriberMap.get(matcher);
            int count = list != null ? list.size() : 0;
            notifySubscribe(Publisher.create(this.mPublisherHost, matcher), count);
        }
    }

    /**
     * 取消订阅通知，先通知全局监听器
     *
     * @param publisher 发布者
     * @param subscribeCount 订阅数
     */
    private void notifyUnSubscribe(Publisher publisher, int subscribeCount) {
        // The global listener is called outside any try, so an exception from it reaches the
        // caller and skips the local listeners. Exceptions from local listeners are logged, and
        // the loop moves on.
        OnSubscribeChangeListener globalNotify = sGlobalSubscribeNotify;
        if (globalNotify != null) {
            globalNotify.onUnSubscribe(publisher, subscribeCount);
        }

        synchronized (mSubscribeChangeMap) {
            List<OnSubscribeChangeListener> list =
                mSubscribeChangeMap.get(publisher.matcher);
            if (list == null || list.size() == 0) {
                return;
            }
            for (OnSubscribeChangeListener listener : list) {
                try {
                    listener.onUnSubscribe(publisher, subscribeCount);
                } catch (Throwable e) {
                    ApiInvokeLog.logInfo(TAG, "notifyUnSubscribe error  " + e);
                }
            }
        }
    }

    /**
     * 刷新订阅数量信息.
     */
    public static synchronized void refreshSubscribeCount() {
        // Sends onSubscribe with the current count for every matcher of every manager. Local
        // subscribe-change listeners receive these calls as well as the global one.
        if (sGlobalSubscribeNotify == null) {
            return;
        }
        Collection<SubscribeManager> managers = instanceMap.values();
        for (SubscribeManager manager : managers) {
            final Map<String, List<SubscribeCallback>> subscribeMap = manager.mSubscriberMap;
            if (subscribeMap.size() == 0) {
                continue;
            }
            final Set<String> keys = subscribeMap.keySet();
            for (String matcher : keys) {
                manager.notifySubscribe(matcher);
            }
        }
    }

    /**
     * Passing null turns global forwarding off.
     */
    public static synchronized void setGlobalSubscribeNotify(SubscribeCenterCountChangeListener notify) {
        SubscribeManager.sGlobalSubscribeNotify = notify;
    }

    /**
     * Exceptions from refreshSubscribeCenter are printed and swallowed so registration still
     * completes.
     */
    private void shouldNotifyCountChange(String matcher) {
        SubscribeCenterCountChangeListener globalNotify = sGlobalSubscribeNotify;
        if (globalNotify == null) {
            return;
        }
        try {
            globalNotify.refreshSubscribeCenter(this.mPublisherHost,
                matcher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新订阅数据信息.
     *
     * @param host                 订阅的Host
     * @param subscribeInfoList    订阅的数据
     */
    private static synchronized void updateSubscribeInfoList(Publisher.Host host,
        List<SubscribeHostInfo> subscribeInfoList) {
        // The host comes from instanceMap's keys, so getInstance returns the existing manager
        // here. For example, callbacks {"a":[c1,c2], "b":[c3]} become SubscribeHostInfo(host,
        // [a:2, b:1]).
        final Map<String, List<SubscribeCallback>> callbackMap =
            getInstance(host).mSubscriberMap;
        List<SubscribeHostInfo.SubscribeTypeCount> list = new ArrayList<>();
        final Set<Map.Entry<String, List<SubscribeCallback>>> entries =
            callbackMap.entrySet();
        for (Map.Entry<String, List<SubscribeCallback>> entry : entries) {
            list.add(new SubscribeHostInfo.SubscribeTypeCount(entry.getKey(),
                entry.getValue().size()));
        }
        if (!list.isEmpty()) {
            subscribeInfoList.add(new SubscribeHostInfo(host, list));
        }

    }

    /**
     * Locking instanceMap makes the lookup and the put one step, so two threads asking for equal
     * hosts get the same manager.
     */
    public static SubscribeManager getInstance(Publisher.Host host) {
        synchronized (instanceMap) {
            SubscribeManager manager = instanceMap.get(host);
            if (manager == null) {
                manager = new SubscribeManager(host);
                instanceMap.put(host, manager);
            }
            return manager;
        }
    }

    /**
     * The plain ArrayList is guarded by the mSubscribeChangeMap lock, which the notify and remove
     * paths also take. A listener already present is not added twice. A null matcher throws,
     * because ConcurrentHashMap rejects null keys.
     */
    public void addOnSubscribeChangeListener(String matcher,
        OnSubscribeChangeListener listener) {
        synchronized (mSubscribeChangeMap) {
            List<OnSubscribeChangeListener> list =
                mSubscribeChangeMap.get(matcher);
            if (list == null) {
                list = new ArrayList<>();
                list.add(listener);
                mSubscribeChangeMap.put(matcher, list);
                return;
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    /**
     * Null or empty matchers and null listeners are ignored. Each new registration, first or
     * later, asks the global listener to refresh that matcher; a duplicate returns before that.
     */
    public synchronized void addOnSubscribeCuntChangeListener(String matcher,
        OnSubscribeCuntChangeListener listener) {
        if (matcher == null || "".equals(matcher) || listener == null) {
            return;
        }
        List<OnSubscribeCuntChangeListener> list = mSubscribeCuntChangeMap.get(matcher);
        if (list == null) {
            list = new ArrayList<>();
            list.add(listener);
            mSubscribeCuntChangeMap.put(matcher, list);
            shouldNotifyCountChange(matcher);
            return;
        }
        // This list lock is the one onSubscribeCountChange and removeOnSubscribeCuntChangeListener
        // hold, so adding cannot interleave with their iteration.
        synchronized (list) {
            if (list.contains(listener)) {
                return;
            }
            list.add(listener);
        }
        shouldNotifyCountChange(matcher);
    }

    /**
     * A callback already present is not added again, but the notification is still sent with the
     * unchanged count. For example, adding c1 to an empty matcher sends count 1, and adding c1
     * again sends count 1 again.
     */
    public void addSubscribe(String matcher, SubscribeCallback callback) {
        List<SubscribeCallback> list;
        synchronized (mSubscriberMap) {
            list = mSubscriberMap.get(matcher);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                list.add(callback);
                mSubscriberMap.put(matcher, list);
            } else if (!list.contains(callback)) {
                list.add(callback);
            }
            final int count = list.size();
            ApiInvokeLog.logInfo(TAG,
                "addSubscribe host " + this.mPublisherHost.toString() + " matcher "
                    + matcher + " callback count " + count);
            notifySubscribe(Publisher.create(this.mPublisherHost, matcher), count);
        }
    }

    /**
     * 订阅通知.
     *
     * @param publisher      发布者
     * @param subscribeCount 订阅数量
     */
    private void notifySubscribe(Publisher publisher, int subscribeCount) {
        // The order matches notifyUnSubscribe: the global listener goes first without a try, then
        // each local listener for publisher.matcher inside its own try.
        OnSubscribeChangeListener globalNotify = sGlobalSubscribeNotify;
        if (globalNotify != null) {
            globalNotify.onSubscribe(publisher, subscribeCount);
        }
        synchronized (mSubscribeChangeMap) {
            final List<OnSubscribeChangeListener> list =
                mSubscribeChangeMap.get(publisher.matcher);
            if (list == null || list.size() == 0) {
                return;
            }
            for (OnSubscribeChangeListener listener : list) {
                try {
                    listener.onSubscribe(publisher, subscribeCount);
                } catch (Throwable e) {
                    ApiInvokeLog.logInfo(TAG, "notifySubscribe error  " + e);
                }
            }
        }
    }

    /**
     * Locks the list while iterating; add and remove lock the same list when they change it, so a
     * change cannot happen during this loop.
     */
    @Override public void onSubscribeCountChange(Publisher publisher, int subscribeCount) {
        ApiInvokeLog.logInfo(TAG, "onSubscribeCountChange publisher "
            + publisher
            + " subscribeCount "
            + subscribeCount);
        // Listeners are looked up by publisher.matcher alone; the publisher's host is not compared
        // with this manager's host.
        List<OnSubscribeCuntChangeListener> list =
            mSubscribeCuntChangeMap.get(publisher.matcher);
        if (list != null && list.size() != 0) {
            synchronized (list) {
                for (OnSubscribeCuntChangeListener listener : list) {
                    try {
                        listener.onSubscribeCountChange(publisher, subscribeCount);
                    } catch (Throwable e) {
                        ApiInvokeLog.logInfo(TAG, "onSubscribeCountChange error  " + e);
                    }
                }
            }
        }
    }

    /**
     * Drops every matcher's listeners and notifies no one.
     */
    public void clearSubscribeChangeListener() {
        mSubscribeChangeMap.clear();
    }

    public void clearSubscribeCuntChangeListener() {
        mSubscribeCuntChangeMap.clear();
    }

    /**
     * Counts over a HashMap copy of the callback map. For {"a":2 callbacks, "b":3}, "*" returns 5,
     * "a" returns 2 and an unknown matcher returns 0; null and "" return 0.
     */
    public synchronized int countLocalSubscribe(String matcher) {
        if ("".equals(matcher) || matcher == null) {
            return 0;
        }
        Map<String, List<SubscribeCallback>> copy = new HashMap<>();
        copy.putAll(mSubscriberMap);
        if (Publisher.MATCH_ALL.equals(matcher)) {
            int count = 0;
            Set<Map.Entry<String, List<SubscribeCallback>>> entries =
                copy.entrySet();
            for (Map.Entry<String, List<SubscribeCallback>> entry : entries) {
                List<SubscribeCallback> list = entry.getValue();
                count += list != null ? list.size() : 0;
            }
            return count;
        } else {
            List<SubscribeCallback> list = copy.get(matcher);
            return list != null ? list.size() : 0;
        }
    }

    /**
     * A null message returns silently, while a null publisher is logged. The shallow copy is taken
     * under the map lock, so callbacks run without holding it. Each list is a
     * CopyOnWriteArrayList, so iteration sees the list as it was when iteration began.
     */
    @Override public void publishData(Publisher publisher,
        InvokeChain invokeChain, Serializable message) {
        if (message == null) {
            return;
        }
        if (publisher == null) {
            ApiInvokeLog.logInfo(TAG, "publishData error, publisher == null");
            return;
        }
        Map<String, List<SubscribeCallback>> copy = new ConcurrentHashMap<>();
        // 浅复制
        synchronized (mSubscriberMap) {
            copy.putAll(mSubscriberMap);
            ApiInvokeLog.logInfo(TAG, "copy subscriber size = " + copy.size());
        }
        // 发布数据
        publishData(copy, publisher, message);
        // Logged even when no callback was registered for the matcher.
        ApiInvokeLog.logInfo(TAG,
            "publishData success host " + this.mPublisherHost.toString() + " matcher "
                + publisher.matcher, true);
    }

    /**
     * Builds a Publisher from this manager's host with apiName as its matcher, e.g. host c#api and
     * apiName "x" give {c#api, "x"}. It returns false only for a null publisher; if publishData
     * throws, the error is logged and true is still returned.
     */
    public boolean publishToChannel(ApiPublisher publisher, InvokeChain chain, String apiName,
        Serializable message) {
        Publisher withChannel = Publisher.create(this.mPublisherHost.channel,
            this.mPublisherHost.apiName, apiName);
        if (publisher == null) {
            return false;
        }
        try {
            publisher.publishData(withChannel, chain, message);
        } catch (Throwable e) {
            ApiInvokeLog.logInfo(TAG, "publishToChannel error  " + e);
        }
        return true;
    }

    /**
     * An emptied list stays in the map under its matcher.
     */
    public void removeOnSubscribeChangeListener(String matcher,
        OnSubscribeChangeListener listener) {
        synchronized (mSubscribeChangeMap) {
            List<OnSubscribeChangeListener> list = mSubscribeChangeMap.get(matcher);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    public void removeOnSubscribeCuntChangeListener(String matcher,
        OnSubscribeCuntChangeListener listener) {
        List<OnSubscribeCuntChangeListener> list =
            mSubscribeCuntChangeMap.get(matcher);
        if (list != null) {
            synchronized (list) {
                list.remove(listener);
            }
        }
    }

    /**
     * When the map is empty this returns with no notification. Otherwise it always sends
     * onUnSubscribe, with count 0 if the matcher or callback was absent. For example, {"a":[c1]}
     * minus c1 empties the list, removes "a" and reports count 0.
     */
    public void removeSubscribe(String matcher, SubscribeCallback callback) {
        List<SubscribeCallback> list;
        synchronized (mSubscriberMap) {
            if (mSubscriberMap.size() == 0) {
                return;
            }
            list = mSubscriberMap.get(matcher);
            if (list != null) {
                list.remove(callback);
            }
            if (list != null && list.size() == 0) {
                mSubscriberMap.remove(matcher);
            }
            final int count = list != null ? list.size() : 0;
            notifyUnSubscribe(Publisher.create(this.mPublisherHost, matcher), count);
            ApiInvokeLog.logInfo(TAG,
                "removeSubscribe host " + this.mPublisherHost.toString() + " matcher "
                    + matcher);
        }
    }

    /**
     * 发布数据.
     *
     * @param subscribers 数据的订阅者
     * @param publisher   发布者
     * @param message     消息对象
     */
    private void publishData(Map<String, List<SubscribeCallback>> subscribers,
        Publisher publisher, Serializable message) {
        if (subscribers.size() == 0) {
            return;
        }
        List<SubscribeCallback> callbacks = subscribers.get(publisher.matcher);
        if (callbacks == null || callbacks.size() == 0) {
            return;
        }
        for (SubscribeCallback callback : callbacks) {
            if (callback == null) {
                continue;
            }
            try {
                callback.onPublishData(publisher, message);
            } catch (Throwable e) {
                ApiInvokeLog.logInfo(TAG, "publishData error  " + e);
            }
        }
    }

    /**
     * Global listener type. Besides the subscribe and unsubscribe events, it receives
     * refreshSubscribeCenter calls from shouldNotifyCountChange.
     */
    public interface SubscribeCenterCountChangeListener extends OnSubscribeChangeListener {
        void refreshSubscribeCenter(Publisher.Host host, String matcher);
    }
}
