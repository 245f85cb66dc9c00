/*
 * Keeps one SubscribeManager per Channel in a static registry and holds, per manager, data
 * listeners and count listeners keyed by a matcher string. publish copies the listener map under
 * its lock and hands the data to each listener registered under the publisher's matcher. Count
 * changes go to the count listeners for the same matcher. getAllSubscribeInfo walks the registry
 * and turns each manager's listener lists into SubscribeInfo counts, and publishToChannel stamps
 * this manager's channel onto an outgoing Publisher.
 */
package subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.channel2.PathChain;
import logging2.ApiLogger;
import publish.PublishTarget;

/**
 * 数据订阅管理
 * <p>
 * 信息发布，过滤条件，ApiName+Matcher
 */

public class SubscribeManager implements PublishTarget, CountListener {

    /**
     * key为Channel的值+ApiName
     */
    private volatile static Map<Publisher.Channel, SubscribeManager> managers = new ConcurrentHashMap<>();

    /**
     * Written and read only under the class lock, through setHook and hasHook.
     */
    private static SubscribeManager.Hook hook = null;
    private final Map<String, List<Object>> pendingData = new ConcurrentHashMap<>();
    /**
     * Count listeners keyed by matcher, notified by onSubscribeCountChange.
     */
    private final Map<String, List<CountListener>> countListeners = new ConcurrentHashMap<>();
    /**
     * Data listeners keyed by matcher; publish delivers to the list whose key equals the
     * publisher's matcher, and getSubscriberCount and collectInfo count the list sizes.
     */
    private final Map<String, List<DataListener>> subscribers = new ConcurrentHashMap<>();
    /**
     * The Channel this instance is registered under; publishToChannel uses it to build publishers.
     */
    private Publisher.Channel host;

    private SubscribeManager(Publisher.Channel host) {
        this.host = host;
    }

    /**
     * Holds the class lock while visiting every registered channel; a channel whose manager has no
     * subscriber keys produces no entry.
     */
    public static synchronized List<SubscribeInfo> getAllSubscribeInfo() {
        ArrayList<SubscribeInfo> infos = new ArrayList<>();

        Set<Publisher.Channel> keys = managers.keySet();

        for (Publisher.Channel pa : keys) {
            collectInfo(pa, infos);
        }

        return infos;
    }

    /**
     * 根据标识获得管理实例
     * @param channel 频道标识
     * @param apiName 频道API名称
     */
    public static SubscribeManager getInstanceByName(String channel, String apiName) {
        // A new Channel with the same two names equals the registry key, so repeated calls return
        // the same manager.
        return getInstance(new Publisher.Channel(channel,apiName));
    }

    /**
     * 获得管理实例
     * @param channel 数据标识
     */
    public static SubscribeManager getInstance(Publisher.Channel channel) {
        // The check and the insert run under the registry lock, so two threads cannot create two
        // managers for one channel.
        synchronized (managers) {
            SubscribeManager manager = managers.get(channel);
            if (manager == null) {
                manager = new SubscribeManager(channel);
                managers.put(channel, manager);
            }
            return manager;
        }
    }

    public static synchronized boolean hasHook() {
        return SubscribeManager.hook != null;
    }

    /**
     * 执行数据分发
     * @param subscribers 所有订阅此数据的接收
     * @param publisher 发布者
     * @param newData 数据内容
     */
    private void dispatchData(Map<String, List<DataListener>> subscribers,Publisher publisher,Serializable newData){
        if (subscribers.size() == 0){
            return;
        }

        // Only listeners under the publisher's matcher receive the data; the publisher's own
        // channel is not compared with this manager's host.
        List<DataListener>  datas = subscribers.get(publisher.matcher);
        if (datas == null || datas.size() == 0){
            return;
        }

        for (DataListener d : datas){
            if (d == null){
                continue;
            }
            // A throwing listener is logged and the rest of the list still receives the data.
            try {
                d.onPublish(publisher,newData);
            } catch (Throwable e) {
                ApiLogger.logInfo("SubscribeManager","publishData error  "+e);
            }
        }
    }

    public static synchronized void setHook(SubscribeManager.Hook hook) {
        SubscribeManager.hook = hook;
    }

    private static synchronized void collectInfo(Publisher.Channel channel,
                                    List<SubscribeInfo> infos) {
        // Called only with keys already in the registry, so getInstance returns the existing
        // manager rather than creating one.
        SubscribeManager m = SubscribeManager.getInstance(channel);

        Map<String, List<DataListener>> subscriberMap = m.subscribers;

        List<SubscribeInfo.SubscribeTypeCount> types = new ArrayList<>();
        for (Map.Entry<String, List<DataListener>> e : subscriberMap.entrySet()) {
            // Each matcher key becomes one type whose count is the size of its listener list, so
            // {a:[x,y]} gives (a, 2).
            types.add(new SubscribeInfo.SubscribeTypeCount(e.getKey(), e.getValue().size()));
        }

        if (!types.isEmpty()) {
            infos.add(new SubscribeInfo(channel, types));
        }
    }

    @Override
    public void publish(Publisher p, PathChain pathChain,Serializable newData) {
        // Null data is dropped without a log entry, while a null publisher is logged before
        // returning.
        if (newData == null) {
            return;
        }
        if (p == null){
            ApiLogger.logInfo("SubscribeManager","publishData error, publisher == null");
            return;
        }
        // Dispatch runs on a copy taken under the map lock, so listeners run outside that lock;
        // the copy holds the same list objects, not copies of them.
        final Map<String, List<DataListener>> subscribersCopy = new ConcurrentHashMap<>();

        synchronized (subscribers) {
            subscribersCopy.putAll(subscribers);
            ApiLogger.logInfo("SubscribeManager","copy subscriber size = " + subscribersCopy.size());
        }

        dispatchData(subscribersCopy,p,newData);

        ApiLogger.logInfoIf("SubscribeManager","publishData success host " + host.toString() + " matcher " + p.matcher, true);

    }


    @Override
    public void onSubscribeCountChange(Publisher data, int subscribeCount) {
        ApiLogger.logInfo("SubscribeManager", "onSubscribeCountChange publisher " + data + " subscribeCount " + subscribeCount);

        // The lookup uses only the publisher's matcher, and the list is walked while its own lock
        // is held.
        List<CountListener> countListeners = this.countListeners.get(data.matcher);
        if (countListeners == null || countListeners.size() == 0) {
            return;
        }
        synchronized (countListeners) {
            for (CountListener countListener : countListeners) {
                try {
                    countListener.onSubscribeCountChange(data, subscribeCount);
                } catch (Throwable e) {
                    ApiLogger.logInfo("SubscribeManager","onSubscribeCountChange error  "+e);
                }
            }
        }

    }

    public synchronized int getSubscriberCount(String type) {
        // A null or empty type yields 0, and '*' sums all lists; with {a:[x,y], b:[z]}, '*' gives
        // 3, a gives 2 and c gives 0.
        if ("".equals(type) || type == null) {
            return 0;
        }
        Map<String, List<DataListener>> subscribers = new HashMap<>();

        subscribers.putAll(this.subscribers);
        if ("*".equals(type)) {
            int count = 0;
            for (Map.Entry<String, List<DataListener>> entry : subscribers.entrySet()) {
                List<DataListener> listeners = entry.getValue();
                count += listeners != null ? listeners.size() : 0;
            }
            return count;
        }
        else {
            List<DataListener> listeners = subscribers.get(type);
            return listeners != null ? listeners.size() : 0;
        }
    }

    public boolean publishToChannel(PublishTarget publishTarget,PathChain pathChain,String matcher,
                       Serializable newData){

        // The publisher carries this manager's channel and API name together with the caller's
        // matcher.
        Publisher publisher = Publisher.create(host.channel,host.apiName,matcher);

        if (publishTarget == null){
            return false;
        }

        try {
            publishTarget.publish(publisher,pathChain,newData);
        } catch (Throwable e) {
            ApiLogger.logInfo("SubscribeManager","publishToChannel error  "+e);
        }

        // True means the target was called, even if its publish threw and was logged; false comes
        // only when there is no target.
        return true;
    }

    /**
     * Has no methods; SubscribeManager only stores an instance and reports whether one is set.
     */
    public interface Hook {
    }
}
