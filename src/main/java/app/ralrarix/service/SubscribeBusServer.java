/*
 * Routes publish/subscribe traffic between processes from one binder service. Registrants hand in
 * a SubscribeCallback, which is kept in the static channels map under a ChannelKey. The nested
 * SubscribeRegistry records, per binder caller pid, how many subscriptions each host and matcher
 * type holds. A publish walks channels, skips entries whose pid holds no positive count for the
 * publisher's matcher, and posts one pooled PublishDataRunnable per remaining target to a
 * background thread. Registration links the callback to death, so a dying process is dropped and a
 * "process-kill" notice is published; it also posts a refresh that pulls the registrant's own
 * subscriptions into the registry.
 */
package app.ralrarix.service;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelPublishData;
import com.transsion.apiinvoke.ipc.ParcelPublisher;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import channel.ChannelKey;
import app.channel2.InvokePath;
import app.channel2.PathChain;
import app.parcel.ChainBinder;
import app.parcel.ObserverCallback;
import app.parcel.PublishCallbackStub;
import app.parcel.SubscribeCallback;
import app.parcel.SubscribeManagerStub;
import logging2.ApiLogger;
import ralrarix.ISubscribeBus;
import register.ProcessUtils;
import subscribe.Publisher;
import subscribe.PublishedData;
import subscribe.SubscribeInfo;
import subscribe.SubscribeInfo.SubscribeTypeCount;
import subscribe.SubscribeManager;
import version.VersionUtils;

/**
 * Binder-side implementation of ISubscribeBus. The service state lives in static fields, so every
 * caller shares one channels map and one registry, while getInstance hands out a single instance
 * per process.
 */
public class SubscribeBusServer extends ISubscribeBus.Stub {

    private static final String TAG = "SubscribeBusServerImpl";
    private static final String KEY_HOST = "host";
    private static final String KEY_TYPE_COUNTS = "typeCounts";
    private static final String KEY_TYPE = "type";
    private static final String KEY_COUNT = "subscribeCount";

    /**
     * channelPid: 发布订阅提供者，唯一标识一个应用实体以及其持有的AIDL对象
     * channel: 同一个发布源支持的多个subscribeManageNames
     */
    private static final SubscribeRegistry registry = new SubscribeRegistry();

    /**
     * Keys are mutable: findSubscribe and putSubscribeChannel add channel names to an existing
     * ChannelKey. Writers lock either on this map or on the instance. The concurrent map lets
     * publishSafe and getSubscribeCount iterate without a lock and without failing on concurrent
     * change.
     */
    private static final Map<ChannelKey, SubscribeCallback> channels = new ConcurrentHashMap<>(8);
    /**
     * Entry point for in-process delivery. The constructor binds it to a LocalChannel, and
     * binderDied sends the process-kill notice to whatever callback is stored under it.
     * findSubscribe never appends channel names when the looked-up pid matches this key.
     */
    private static final ChannelKey COMMON_CHANNEL =
            new ChannelKey("CommonChannel", "0", "", "CommonChannel", "1.5.60");
    private final Context context;

    /**
     * Reached only through getInstance, so the LocalChannel mapping is installed once per process.
     */
    private SubscribeBusServer(Context ctx) {
        context = ctx;
        channels.put(COMMON_CHANNEL, new LocalChannel());
    }

    /**
     * Collects the callback of every key whose channel set contains channelName, under the
     * channels lock. The result is a new list, empty when nothing matches, so callers can iterate
     * it after the lock is released.
     */
    private static List<SubscribeCallback> findChannels(String channelName) {
        List<SubscribeCallback> entries = new ArrayList<>();
        synchronized (channels) {
            for (Map.Entry<ChannelKey, SubscribeCallback> entry : channels.entrySet()) {
                ChannelKey client = entry.getKey();
                if (client.matchesChannel(channelName)) {
                    entries.add(entry.getValue());
                }
            }
            return entries;
        }
    }

    private static volatile SubscribeBusServer INSTANCE;

    /**
     * Double-checked locking on the volatile INSTANCE. Only the first call's appContext is stored;
     * later calls return the same object and ignore their argument.
     */
    public static SubscribeBusServer getInstance(Context appContext) {

        if (INSTANCE == null) {
            synchronized (SubscribeBusServer.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SubscribeBusServer(appContext);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * True when there is nothing to send or nowhere to send it: a null data entity, a null
     * payload, a null subscriber, or a subscriber whose binder is no longer alive. publishSafe
     * checks it before posting, and PublishDataRunnable checks it again at run time, since the
     * target can die in between.
     */
    private static final boolean isInvalidPublish(
            ParcelPublishData dataEntity,
            SubscribeCallback subscriber
    ) {
        return dataEntity == null
                || dataEntity.getData() == null
                || subscriber == null
                || !subscriber.asBinder().isBinderAlive();
    }

    /**
     * 不会对外调用，内部获取个订阅中的数据转化工具
     */
    private static List<SubscribeInfo> parseSubscribeHostInfo(String[] subscribeInfos)
            throws JSONException {
        // Each string must be one JSON object, and an entry is kept only when it has both "host"
        // and "typeCounts". For example,
        // {"host":"h","typeCounts":[{"type":"t","subscribeCount":2}]} yields one SubscribeInfo for
        // host h with a single count t=2, while {"host":"h"} alone is dropped. A malformed string,
        // or a type object missing "type" or "subscribeCount", throws JSONException and aborts the
        // whole list. Null or empty input returns an empty list.
        List<SubscribeInfo> subscribeInfoList = new ArrayList<>();
        if (subscribeInfos == null || subscribeInfos.length == 0) {
            return subscribeInfoList;
        }
        for (String infoStr : subscribeInfos) {
            JSONObject jsonObject = new JSONObject(infoStr);
            ApiLogger.logInfo(TAG, "parseSubscribeHostInfoList infoStr " + infoStr);
            if (jsonObject.has(KEY_HOST)) {
                SubscribeInfo subscribeInfo = new SubscribeInfo();
                Publisher.Channel host = new Publisher.Channel(jsonObject.getString(KEY_HOST));
                subscribeInfo.setHost(host);
                if (jsonObject.has(KEY_TYPE_COUNTS)) {
                    JSONArray subscribeTypes = jsonObject.getJSONArray(KEY_TYPE_COUNTS);
                    int length = subscribeTypes == null ? 0 : subscribeTypes.length();
                    List<SubscribeTypeCount> subscribeTypeCounts = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        JSONObject typeInfo = subscribeTypes.getJSONObject(i);
                        subscribeTypeCounts.add(
                                new SubscribeTypeCount(
                                        typeInfo.getString(KEY_TYPE), typeInfo.getInt(KEY_COUNT)
                                ));
                    }
                    subscribeInfo.setSubscribeTypes(subscribeTypeCounts);
                    // Only here, inside the "typeCounts" branch, is the parsed entry added to the
                    // result.
                    subscribeInfoList.add(subscribeInfo);
                }
            }
        }
        return subscribeInfoList;
    }

    /**
     * 包含多线程安全
     */
    private synchronized void putSubscribeChannel(
            ChannelKey processBean,
            String channelName,
            SubscribeCallback subscriber
    ) {

        // Only the first key that matches, by pid or by channel name, is taken. When several keys
        // match, the iteration order of the concurrent map decides which one.
        ChannelKey targetKey = null;
        Set<ChannelKey> clientInfos = channels.keySet();
        String processInfo = processBean.getChannelPid();
        for (ChannelKey channel : clientInfos) {
            if (channel.matchesPid(processInfo)
                    || channel.matchesChannel(channelName)) {
                targetKey = channel;
                break;
            }
        }
        try {
            // The death link is attached before the map changes. If linking throws, the error is
            // printed and registration still goes ahead, so this callback gets no death cleanup
            // from binderDied.
            IBinder binder = subscriber.asBinder();
            binder.linkToDeath(new DeathRecipient(binder, processInfo, channelName), 0);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        // A match has two outcomes. On the same pid, the existing key is taken out, gains
        // channelName and goes back in with the new subscriber. On a match by channel name only,
        // the other key is dropped and processBean is added. Example: a key for pid 100 holds
        // channel "x", then pid 200 registers "x"; the pid-100 entry is removed and a new entry
        // for pid 200 is stored.
        if (targetKey != null) {
            channels.remove(targetKey);
            boolean insertToExist = targetKey.matchesPid(processInfo);
            ApiLogger.logInfo(TAG, "putSubscribeChannel"
                    + " insert channel to " + processInfo
                    + " pidEquals " + insertToExist);
            if (insertToExist) {
                // 重新放入到container内
                targetKey.addChannel(channelName);
                channels.put(targetKey, subscriber);
                return;
            }
        }
        // Also reached when nothing matched, giving the registrant a fresh entry keyed by its
        // parsed ChannelKey.
        channels.put(processBean, subscriber);
        ApiLogger.logInfo(TAG, "putSubscribeChannel add new channelPid"
                + processInfo + " channel " + channelName);
    }

    /**
     * 移除key，移除client
     */
    private static boolean removeSubscribeByProcess(
            String processInfo,
            String channel
    ) {
        // Iterates a copy of the key set so that removals do not disturb the walk. A key is
        // removed when it matches processInfo as pid or as channel name, and also, when channel is
        // non-empty, when it holds that channel. Returns true if any key was removed. An empty
        // processInfo removes nothing and returns false.
        Set<ChannelKey> clientBeans = new HashSet<>(channels.keySet());
        boolean removed = false;
        if (TextUtils.isEmpty(processInfo)) return false;
        for (ChannelKey processBean : clientBeans) {
            if (processBean == null) {
                continue;
            }
            if (processBean.matchesPid(processInfo) ||
                    processBean.matchesChannel(processInfo)) {
                removed = true;
                channels.remove(processBean);
                ApiLogger.logWarning(TAG, "removeSubscribeByProcessInfo process=" + processInfo + " remove bean " + processBean);
            }
            if (!TextUtils.isEmpty(channel)) {
                if (processBean.matchesChannel(channel)) {
                    removed = true;
                    channels.remove(processBean);
                    ApiLogger.logWarning(TAG, "removeSubscribeByProcessInfo channel=" + channel + " remove bean " + processBean);
                }
            }
        }
        return removed;
    }

    /**
     * Returns the shared static SubscribeRegistry, through which callers subscribe, unsubscribe
     * and publish.
     */
    @Override
    public SubscribeManagerStub getRegistry() {
        return registry;
    }

    /**
     * Uses each key's toString as the reported name; an empty map gives an empty array.
     */
    @Override
    public synchronized String[] getChannelNames() {
        if (channels.size() == 0) {
            return new String[0];
        }
        Set<ChannelKey> keySet = channels.keySet();
        List<String> keys = new ArrayList<>();
        for (ChannelKey key : keySet) {
            keys.add(key.toString());
        }
        return keys.toArray(new String[keySet.size()]);
    }

    /**
     * The pid parsed from processInfo selects the first key with that pid. The channel is appended
     * to that key in place when channel is non-empty, the pid differs from COMMON_CHANNEL's and
     * the key lacks the channel, so later findChannels lookups by it succeed. Returns that key's
     * callback, or null when no key has the pid.
     */
    @Override
    public SubscribeCallback findSubscribe(String processInfo, String channel) {
        // 返回公用发布，且若最早调用方没有传入发布管理器类名时，需要缓存
        ApiLogger.logInfo(TAG, "findSubscribe " + "channelPid " + processInfo + ":" + channel);
        ChannelKey bean = ProcessUtils.parseProcessInfo(processInfo);
        String channelPid = bean.getChannelPid();
        synchronized (channels) {
            for (Map.Entry<ChannelKey, SubscribeCallback> entry : channels.entrySet()) {
                ChannelKey key = entry.getKey();
                if (key.matchesPid(channelPid)) {
                    // matched key
                    if (!TextUtils.isEmpty(channel)) {
                        // 自动插入发布管理器类名
                        if (!COMMON_CHANNEL.matchesPid(channelPid)
                                && !key.matchesChannel(channel)) {
                            key.addChannel(channel);
                            ApiLogger.logWarning(TAG, "findSubscribe, put in exist channel "
                                    + key + " >> " + channel);
                        }
                    }
                    return entry.getValue();
                }
            }
        }
        ApiLogger.logWarning(TAG, "findSubscribe, channel not found >> " + channel);
        // no found
        return null;
    }

    /**
     * Holds the channels lock around the whole registration, and putSubscribeChannel then takes
     * the instance lock, so the lock order here is channels first, then this.
     */
    @Override
    public void registerSubscribeManager(
            String processInfo,
            String channelPid,
            SubscribeCallback publisher
    ) throws RemoteException {
        synchronized (channels) {
            ChannelKey processBean = ProcessUtils.parseProcessInfo(processInfo);
            putSubscribeChannel(processBean, channelPid, publisher);
            ApiLogger.logInfo(TAG, "registerSubscribeManager"
                            + " processInfo " + processInfo + ":" + channelPid
                            + " size " + channels.size()
            );
            RefreshSubscribeRunnable refresh = new RefreshSubscribeRunnable(publisher, channelPid);
            // Binder.getCallingPid is read now, on the binder thread, because on the background
            // thread it would return this process's own pid. The refresh files the registrant's
            // subscriptions under this pid in the registry.
            refresh.callingPid = Binder.getCallingPid();
            ProcessUtils.postToBackground(refresh);
        }
    }

    /**
     * Only the part of processInfo after the hash is used, matched as pid or as channel name, with
     * no channel filter. channelPid is only logged.
     */
    @Override
    public synchronized void unRegisterSubscribeManager(String processInfo, String channelPid) {
        String registerPid = ProcessUtils.extractAfterHash(processInfo);
        int callPid = Binder.getCallingPid();
        removeSubscribeByProcess(registerPid, null);
        ApiLogger.logInfo(TAG, "unRegisterSubscribeManager"
                + " registerPid " + registerPid + ":" + channelPid
                + " callPid " + callPid
                + " size " + channels.size());
    }

    /**
     * Sums what every registered callback reports for the publisher, LocalChannel included. A
     * callback that throws adds nothing and the sum goes on.
     */
    @Override
    public int getSubscribeCount(
            String publisherPid,
            String publisherChannel,
            String subscribeChannelPid
    ) {
        int count = 0;
        for (SubscribeCallback subscriber : channels.values()) {
            try {
                count += subscriber.getSubscribeCount(
                        publisherPid,
                        publisherChannel,
                        subscribeChannelPid
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return count;
    }

    /**
     * One delivery of a publish to one target, run on a background thread. Instances come from
     * obtain, and clear, which run calls in finally, returns them to a small soft-reference pool.
     * Each obtained runnable therefore runs once and must not be posted twice.
     */
    private static class PublishDataRunnable implements Runnable {
        private SubscribeCallback subscriber;
        private ParcelPublishData dataEntity;
        private ChannelKey client;
        private ChainBinder permissionHolder;
        private PathChain pathChain;

        /**
         * Holds at most 32 idle runnables; soft references let the garbage collector reclaim them
         * under memory pressure.
         */
        private static Queue<SoftReference<PublishDataRunnable>>
                POOL = new ConcurrentLinkedDeque<>();

        /**
         * Drops the runnable when 32 are already pooled.
         */
        private static void recycle(PublishDataRunnable runnable) {
            synchronized (POOL) {
                if (POOL.size() >= 32) {
                    return;
                }
                POOL.add(new SoftReference<>(runnable));
            }
        }

        /**
         * Takes the head of the pool. When the referent has been collected the result is null, and
         * obtain builds a new runnable instead.
         */
        private static PublishDataRunnable obtainFromPool() {
            synchronized (POOL) {
                if (POOL.isEmpty()) {
                    return null;
                }
                SoftReference<PublishDataRunnable> reference = POOL.poll();
                PublishDataRunnable runnable = reference.get();
                if (runnable == null) {
                    POOL.remove(reference);
                }
                return runnable;
            }
        }

        /**
         * Static synchronized on the class, so two threads never fill the same pooled instance.
         * Every field is overwritten, so nothing from a previous use carries into this delivery.
         */
        private static synchronized PublishDataRunnable obtain(
                PathChain pathChain,
                ChainBinder holder,
                ParcelPublishData dataEntity,
                SubscribeCallback subscriber,
                ChannelKey client
        ) {
            PublishDataRunnable obtain = obtainFromPool();
            if (obtain == null) {
                obtain = new PublishDataRunnable();
            }
            obtain.dataEntity = dataEntity;
            obtain.subscriber = subscriber;
            obtain.client = client;
            obtain.pathChain = pathChain;
            obtain.permissionHolder = holder;
            return obtain;
        }

        /**
         * Fields are nulled before recycling so the pool keeps no data, callback or chain alive.
         */
        private void clear() {
            dataEntity = null;
            subscriber = null;
            client = null;
            permissionHolder = null;
            pathChain = null;
            recycle(this);
        }

        /**
         * 如果 {@link SubscribeCallback#asBinder()} 已经挂掉，publish也会失败
         * 但是不会抛出异常
         */
        @Override
        public void run() {
            // Builds the next hop as an InvokePath into the target client's process for the
            // publisher's channel, api name and matcher, and appends it to a copy of the incoming
            // chain. Without a permission holder the data goes out by plain publish. With one, the
            // extended chain is checked first. If it is allowed, clients whose version
            // compareVersion ranks above "1.5.00" get the chain-aware publish, and others,
            // including a null version, get plain publish. Any throwable is printed, and clear
            // always runs.
            try {
                // 若【订阅管理者】死亡
                if (!isInvalidPublish(dataEntity, subscriber)) {
                    String apiVersion = client.getVersion();
                    // 向对端传入给其自寻址
                    Publisher publisher = dataEntity.getData().getPublisher();
                    String matcher = publisher.getChannel();
                    InvokePath path = InvokePath.createPublishWithProcess(
                            client.getProcess(), matcher,
                            publisher.host.apiName,
                            publisher.matcher
                    );
                    PathChain finalPathChain = PathChain.obtain();
                    finalPathChain.appendChain(this.pathChain);
                    finalPathChain.addChain(path);
                    if (permissionHolder == null) {
                        subscriber.publish(dataEntity);
                        ApiLogger.logInfo(TAG, "PublishDataRunnable run"
                                + ", process " + client
                                + " mInterceptor == null");
                    } else {
                        ParcelInvokeChain invokeChain = new ParcelInvokeChain(finalPathChain);
                        if (permissionHolder.hasPermission(invokeChain)) {
                            ApiLogger.logInfo(TAG, "PublishDataRunnable run"
                                    + ", matcher " + publisher.matcher
                                    + " path >> " + path
                                    + " apiPublishVersion " + apiVersion);
                            if (apiVersion != null
                                    && VersionUtils.compareVersion(apiVersion, "1.5.00") > 0) {
                                subscriber.publish(dataEntity, invokeChain);
                            } else {
                                subscriber.publish(dataEntity);
                                // The return skips the success log; the finally block still
                                // recycles the runnable.
                                return;
                            }
                        } else {
                            ApiLogger.logWarning(TAG, "PublishDataRunnable run"
                                    + ", permission denied matcher "
                                    + publisher.matcher
                                    + " path >> " + path);
                        }
                    }
                    ApiLogger.logInfo(TAG, "PublishDataRunnable run"
                            + ", form " + dataEntity.getData().getPublisher() + " to " + client
                            + " success ");
                } else {
                    ApiLogger.logWarning(TAG, "INVALID PUBLISH TO " + client);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                clear();
            }
        }
    }

    /**
     * Carries a publisher and a pid into a background task; subclasses decide what notifyChange
     * does with them.
     */
    private abstract static class NotifyRunnable implements Runnable {

        private ParcelPublisher publisher;
        private String hostPid;

        public NotifyRunnable(ParcelPublisher publisher, String hostPid) {
            this.publisher = publisher;
            this.hostPid = hostPid;
        }

        @Override
        public void run() {
            notifyChange(publisher, hostPid);
        }

        protected abstract void notifyChange(ParcelPublisher publisher, String hostPid);
    }

    /**
     * 当前订阅管理类
     * {@link SubscribeInfo} 订阅提供者类，
     */
    private static final class SubscribeRegistry extends SubscribeManagerStub.Stub {

        /**
         * Operation codes for applySubscribeChange; any other value means "set the count" rather
         * than add or remove one.
         */
        private static final int OP_SUBSCRIBE_ADD = 0;
        private static final int OP_SUBSCRIBE_REMOVE = 1;

        /**
         * Maps a binder caller pid to that process's SubscribeInfo list, with one entry per host,
         * each holding per-type counts. Writes and counting lock on the map object itself.
         */
        private volatile Map<Integer, List<SubscribeInfo>> subscribeMap =
                new ConcurrentHashMap<>(16);

        /**
         * 构建通知观察者订阅次数变化的任务
         */
        private Runnable createNotifyRunnable(
                ParcelPublisher publisher,
                String callingPid
        ) {
            // Counts, across all pids, the SubscribeInfo entries whose host equals the publisher's
            // host, then passes that number to notifyObservers. It counts entries, not per-type
            // totals: pids 10 and 20 each holding one entry for host H give 2, whatever their type
            // counts are. A null publisher or config is logged and nothing is sent.
            NotifyRunnable notifyRunnable = new NotifyRunnable(publisher, callingPid) {
                @Override
                protected void notifyChange(ParcelPublisher publisher, String registerPid) {
                    if (publisher == null || publisher.getConfig() == null) {
                        ApiLogger.logSevere(TAG, "createNotifyRunnable, mNotifyObserverRunnable "
                                + "publisher == null");
                        return;
                    }

                    Publisher publisherInfoEntity = publisher.getConfig();
                    SubscribeTypeCount subscribeType =
                            new SubscribeTypeCount(publisherInfoEntity.getMatcher(), 0);
                    // subscribeType 表示全局订阅次数
                    ApiLogger.logInfo(TAG, "createNotifyRunnable"
                            + ", notifyPublisherChange"
                            + " host=" + publisherInfoEntity.getHostDescription()
                            + " typeCount " + subscribeType
                            + " subscribeMap " + subscribeMap.size());

                    for (Iterator<Map.Entry<Integer, List<SubscribeInfo>>> iterator =
                         subscribeMap.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<Integer, List<SubscribeInfo>> subscribeEntry =
                                iterator.next();
                        List<SubscribeInfo> infoList = subscribeEntry.getValue();
                        if (infoList == null || infoList.isEmpty()) {
                            continue;
                        }
                        for (SubscribeInfo subscribeInfo : infoList) {
                            Publisher.Channel target = subscribeInfo.getHost();
                            if (target != null && target.equals(publisherInfoEntity.host)) {
                                // todo 这块逻辑还需要兼容，
                                subscribeType.subscribeCount += 1;
                            }
                        }
                    }
                    notifyObservers(publisher, subscribeType.subscribeCount);
                }
            };
            return notifyRunnable;
        }

        /**
         * For add and remove the count argument is not used, and the named type moves by one
         * through incrementType or decrementType. Only other operation values pass subscribeCount
         * on to updateSubscribeCount.
         */
        private void applySubscribeChange(
                SubscribeInfo subscribeInfo,
                String typeName,
                int operation,
                int subscribeCount
        ) {
            if (operation == OP_SUBSCRIBE_ADD) {
                subscribeInfo.incrementType(typeName);
            } else if (operation == OP_SUBSCRIBE_REMOVE) {
                subscribeInfo.decrementType(typeName);
            } else {
                subscribeInfo.updateSubscribeCount(typeName, subscribeCount);
            }
        }

        /**
         * 在订阅新渠道与解注册时包含异步处理流调用，因此包含多线程安全
         *
         * @param subscribeCount 业务逻辑定义为当前订阅次数
         */
        private void updateSubscribe(
                Publisher publisherEntity,
                int callingPid,
                int operation,
                int subscribeCount
        ) {
            // Under the map lock, gets or creates the caller pid's list, then applies the change
            // to the first entry with the same host. When no such entry exists, a new
            // SubscribeInfo for that host is created, changed and appended. Example: a first
            // subscribe from pid 300 to host H with matcher m creates the list and a
            // SubscribeInfo(H), then increments m on it.
            synchronized (subscribeMap) {
                List<SubscribeInfo> subscribeInfos = subscribeMap.get(callingPid);
                if (subscribeInfos == null) {
                    subscribeInfos = new ArrayList<>();
                    subscribeMap.put(callingPid, subscribeInfos);
                }
                for (SubscribeInfo s : subscribeInfos) {
                    if (s.getHost().equals(publisherEntity.host)) {
                        applySubscribeChange(s, publisherEntity.matcher, operation, subscribeCount);
                        return;
                    }
                }
                SubscribeInfo sNew = new SubscribeInfo(publisherEntity.host);
                applySubscribeChange(sNew, publisherEntity.matcher, operation, subscribeCount);
                subscribeInfos.add(sNew);
            }
        }

        /**
         * 在订阅新渠道与解注册时包含异步处理流调用，因此包含多线程安全
         */
        private int getSubscribeCount(Publisher publisherEntity) {
            // Adds the matcher's count from every entry, across all pids, whose host equals the
            // publisher's host; entries without that type add nothing. Example: pid 10 holds H/m=2
            // and pid 20 holds H/m=1 and H/n=4, which gives 3 for matcher m.
            int result = 0;
            synchronized (subscribeMap) {
                for (Map.Entry<Integer, List<SubscribeInfo>> records :
                        subscribeMap.entrySet()) {
                    List<SubscribeInfo> infos = records.getValue();
                    if (infos == null || infos.isEmpty()) {
                        continue;
                    }
                    for (SubscribeInfo info : infos) {
                        if (info.getHost() != null && info.getHost().equals(publisherEntity.host)) {
                            SubscribeTypeCount subscribeType =
                                    info.findSubscribeType(publisherEntity.getMatcher());
                            if (subscribeType == null) {
                                continue;
                            }
                            result += subscribeType.subscribeCount;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Decides whether a channel with this pid should receive a publish for matcher. An empty
         * pid passes. A pid with no list fails, and so does a non-numeric pid, whose parse failure
         * is logged. Otherwise it passes if any of that pid's entries, for any host, has a count
         * above zero for matcher. For example, pid "300" with only m=0 gives false.
         */
        private boolean isChannelSubscribed(String channelPid, String matcher) {
            if (TextUtils.isEmpty(channelPid)) {
                return true;
            }
            try {
                int pid = Integer.parseInt(channelPid);
                List<SubscribeInfo> subscribesByPid = subscribeMap.get(pid);
                if (subscribesByPid == null || subscribesByPid.isEmpty()) {
                    return false;
                }
                for (SubscribeInfo s : subscribesByPid) {
                    SubscribeTypeCount typeCount = s.findSubscribeType(matcher);
                    if (typeCount == null || typeCount.subscribeCount <= 0) {
                        continue;
                    }
                    return true;
                }
            } catch (Exception e) {
                ApiLogger.logWarning(TAG, "isChannelSubscribedTypes exception " + e);
            }
            return false;
        }

        /**
         * True when the key's pid is this process's pid; publishSafe uses it to keep deliveries
         * from being sent back into this process.
         */
        private static boolean isLocalProcess(ChannelKey client) {
            if (client == null) {
                return false;
            }
            int pid = android.os.Process.myPid();
            return client.matchesPid(String.valueOf(pid));
        }

        /**
         * Notifies the ObserverCallback of each channel matching the publisher's channel, catching
         * each observer's error so the rest still get the count. When none match, it falls back to
         * a direct channels lookup by host.channel and notifies that one. Returns true only on
         * that fallback path when a subscriber is found; a null host returns false.
         */
        private boolean notifyObservers(ParcelPublisher publisher, int subscribeCount) {
            try {
                Publisher hostInfo = publisher.getConfig();
                if (hostInfo.host == null) {
                    return false;
                }
                // 通过查询 channel ，查找当前 process 可以通过 channel 为途径发布数据
                List<SubscribeCallback> subscribers =
                        findChannels(hostInfo.getChannel());
                if (subscribers.size() == 0) {
                    SubscribeCallback subscriber = channels.get(hostInfo.host.channel);
                    if (subscriber == null) {
                        return false;
                    }
                    ObserverCallback observerCallback = subscriber.getObserver();
                    if (observerCallback != null) {
                        observerCallback.notifyCountChanged(publisher, subscribeCount);
                    }
                    return true;
                }
                for (SubscribeCallback callback : subscribers) {
                    try {
                        ObserverCallback observerCallback = callback.getObserver();
                        if (observerCallback != null) {
                            observerCallback.notifyCountChanged(publisher, subscribeCount);
                        }
                    } catch (Throwable error) {
                        ApiLogger.logWarning(TAG, "notifyObserverChange error " + error);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Records the removal against the binder caller's pid, then posts an observer notification
         * for the publisher's host on a background thread.
         */
        @Override
        public void unsubscribe(
                ParcelPublisher info,
                String hostPid,
                int subscribeCount
        ) throws RemoteException {
            Publisher config = info.getConfig();
            int pid = Binder.getCallingPid();
            updateSubscribe(config, pid, OP_SUBSCRIBE_REMOVE, subscribeCount);
            ProcessUtils.postToBackground(createNotifyRunnable(info, hostPid));
        }

        /**
         * Mirror of unsubscribe: one increment for the caller's pid, then a background
         * notification of the new host total.
         */
        @Override
        public void subscribe(
                ParcelPublisher info,
                String hostPid,
                int subscribeCount
        ) throws RemoteException {
            Publisher config = info.getConfig();
            int pid = Binder.getCallingPid();
            updateSubscribe(config, pid, OP_SUBSCRIBE_ADD, subscribeCount);
            ProcessUtils.postToBackground(createNotifyRunnable(info, hostPid));
        }

        /**
         * The same version string that is given to COMMON_CHANNEL.
         */
        @Override
        public String getVersion() throws RemoteException {
            return "1.5.60";
        }

        /**
         * Plain publish: an empty chain and no permission holder, so each PublishDataRunnable
         * takes the unchecked publish path.
         */
        @Override
        public void publish(ParcelPublishData data) throws RemoteException {
            publishSafe(data, new ParcelInvokeChain(PathChain.obtain()), null);
        }

        /**
         * Fans a publish out to every registered channel that passes isChannelSubscribed for the
         * publisher's matcher, is not in this process, and is still alive. Each target gets its
         * own pooled runnable on a background thread. A target whose obtain or post throws is
         * collected and removed afterwards under the channels lock, so the removal does not
         * interleave with other locked writers.
         */
        @Override
        public void publishSafe(
                ParcelPublishData dataEntity,
                ParcelInvokeChain chain,
                ChainBinder permissionHolder
        ) throws RemoteException {
            // 此处即为让全部订阅管理的渠道方订阅信息知晓
            Publisher publisher = dataEntity.getData().getPublisher();
            String topic = publisher.getChannel();
            PathChain pathChain = chain.getChain();
            PublishedData publishDataInfo = dataEntity.getData();
            if (publishDataInfo == null) {
                ApiLogger.logSevere(TAG, "onSafePublishData, publishDataInfo == null");
                return;
            }
            if (publishDataInfo.getPublisher() == null) {
                ApiLogger.logSevere(TAG, "onSafePublishData, publisherInfo == null");
                return;
            }
            ApiLogger.logWarning(TAG, "onSafePublishData start ==>> publisher " + publisher);
            try {
                int pid = Binder.getCallingPid();
                // Keys that failed during the walk; they are removed after the loop rather than
                // inside it.
                List<ChannelKey> mDeadClientBeans = new ArrayList<>();
                for (Map.Entry<ChannelKey, SubscribeCallback> entry : channels.entrySet()) {
                    SubscribeCallback subscriber = entry.getValue();
                    ChannelKey client = entry.getKey();
                    if (subscriber == null || client == null) {
                        ApiLogger.logWarning(TAG, "onSafePublishData, channel not registered pid " + pid);
                        continue;
                    }
                    // 此处app发布端，用来快速校验对应的hostPid是否有在通信
                    String channelPid = client.getChannelPid();
                    if (!isChannelSubscribed(channelPid, publisher.getMatcher())) {
                        ApiLogger.logInfo(TAG, "onSafePublishData, no need publish to "
                                + "process " + client + " pid " + pid);
                        continue;
                    }
                    boolean isPublishLocal = isLocalProcess(client);
                    boolean isInvalidPublisher = isInvalidPublish(dataEntity, subscriber);
                    ApiLogger.logWarning(TAG, "onSafePublishData, post publish data"
                            + " form " + topic
                            + " to " + entry.getKey()
                            + " pid " + pid
                            + " isPublishLocal " + isPublishLocal
                            + " isInvalidPublisher " + isInvalidPublisher
                    );
                    if (isPublishLocal || isInvalidPublisher) {
                        continue;
                    }
                    try {
                        ProcessUtils.postToBackground(
                                PublishDataRunnable.obtain(pathChain,
                                        permissionHolder, dataEntity, subscriber, client
                                )
                        );
                    } catch (Throwable e) {
                        mDeadClientBeans.add(client);
                    }
                }
                synchronized (channels) {
                    // 异常删除部分，由于遍历有对象一致性操作，用同步排除
                    if (mDeadClientBeans.size() > 0) {
                        for (ChannelKey processBean : mDeadClientBeans) {
                            channels.remove(processBean);
                            ApiLogger.logWarning(TAG, "onSafePublishData, " +
                                    "remove dead client" + processBean + " pid " + pid);
                        }
                    }
                    mDeadClientBeans.clear();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * A null info counts as zero; otherwise the result is the host and matcher total across
         * all pids.
         */
        @Override
        public int getSubscribeCount(ParcelPublisher info) {
            if (info == null) {
                return 0;
            }
            Publisher publisherEntity = info.getConfig();
            return getSubscribeCount(publisherEntity);
        }
    }

    /**
     * Ties the binder death of one registered callback to cleanup of its channels map entries. It
     * holds the binder so it can unlink itself once.
     */
    private static class DeathRecipient implements IBinder.DeathRecipient {


        private IBinder binder;
        private String channelPid;
        private String channel;

        private DeathRecipient(IBinder binder, String channelPid, String channel) {
            this.binder = binder;
            this.channelPid = channelPid;
            this.channel = channel;
        }

        /**
         * Removes the entries matching the pid or the channel, then publishes a system
         * "process-kill" notice whose payload is "pid;channel", e.g. "1234;x" for pid "1234" and
         * channel "x". The notice goes directly to the COMMON_CHANNEL callback when its binder is
         * alive, and through registry.publish to the channels subscribed to it. On RemoteException
         * it logs and returns early. In every case the finally block unlinks and clears the
         * binder, so a later call does not unlink again.
         */
        @Override
        public void binderDied() {

            removeSubscribeByProcess(channelPid, channel);
            String processInfo = channelPid + ";" + channel;
            ApiLogger.logWarning(TAG, "registerSubscribeManager linkToDeath " + processInfo);

            try {
                SubscribeCallback subscriber = channels.get(COMMON_CHANNEL);

                Publisher publisher =
                        Publisher.createFrom(Publisher.SYSTEM_CHANNEL, "process-kill");
                ParcelPublishData dataEntity =
                        new ParcelPublishData(PublishedData.of(publisher, processInfo));
                if (subscriber != null && subscriber.asBinder().isBinderAlive()) {
                    subscriber.publish(dataEntity);
                    ApiLogger.logWarning(TAG, "publishData process-kill to AIService");
                }
                registry.publish(dataEntity);
            } catch (
                    RemoteException ex
            ) {
                ApiLogger.logWarning(TAG, "publishData process-kill error");
                return;
            } finally {
                if (binder != null) {
                    try {
                        binder.unlinkToDeath(this, 0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    binder = null;
                }
            }

            ApiLogger.logWarning(TAG, "publishData process-kill " + processInfo);
        }
    }

    /**
     * Background task posted by registerSubscribeManager that copies the registrant's current
     * subscriptions into the registry. callingPid must be set before posting, since it is the pid
     * the counts are filed under.
     */
    private static class RefreshSubscribeRunnable implements Runnable {

        private SubscribeCallback publisher;
        private String hostPid;
        private int callingPid;

        /**
         * Asks the registrant for its hosts as JSON strings and parses them. For each type with a
         * count other than zero, it records one add against callingPid and posts an observer
         * notification. A failure on one type or one entry is logged and the rest continue, but a
         * parse failure throws and ends the whole refresh.
         */
        private void refreshLocalSubscribeInfo(
                SubscribeCallback registryCallback,
                String hostPid
        ) throws JSONException, RemoteException {
            if (registryCallback == null) {
                return;
            }
            String[] subscribeHosts = registryCallback.getSubscribeHosts();
            List<SubscribeInfo> subscribeInfoList = parseSubscribeHostInfo(subscribeHosts);
            for (SubscribeInfo subscribeInfo : subscribeInfoList) {
                // try catch one by one
                try {
                    List<SubscribeTypeCount> nativeSubscribeList =
                            subscribeInfo.getSubscribeTypes();
                    if (nativeSubscribeList == null || nativeSubscribeList.isEmpty()) {
                        continue;
                    }
                    for (SubscribeTypeCount typeInfo : nativeSubscribeList) {
                        if (typeInfo.subscribeCount == 0) {
                            continue;
                        }
                        try {
                            Publisher currentPublisher =
                                    Publisher.createFrom(subscribeInfo.getHost(), typeInfo.type);
                            registry.updateSubscribe(currentPublisher, callingPid,
                                    SubscribeRegistry.OP_SUBSCRIBE_ADD, typeInfo.subscribeCount);
                            ProcessUtils.postToBackground(registry.createNotifyRunnable(
                                    new ParcelPublisher(currentPublisher), hostPid));
                        } catch (
                                Throwable error
                        ) {
                            // 单个类型刷新失败不影响其他类型
                            ApiLogger.logWarning(TAG, "refreshLocalSubscribeInfo error "
                                    + hostPid + "  : " + error);
                        }
                    }
                } catch (
                        Throwable ex
                ) {
                    ApiLogger.logWarning(TAG, "refreshLocalSubscribeInfo item parse error "
                            + subscribeInfo);
                }
            }
        }

        /**
         * The channel argument is stored as hostPid and later handed to the notify runnables.
         */
        private RefreshSubscribeRunnable(SubscribeCallback publisherName, String channel) {
            this.publisher = publisherName;
            this.hostPid = channel;
        }

        /**
         * The fields are nulled afterwards, so the runnable holds no callback once it has run and
         * is not meant to be reused.
         */
        @Override
        public void run() {
            try {
                refreshLocalSubscribeInfo(publisher, hostPid);
            } catch (
                    JSONException | RemoteException ex
            ) {
                ApiLogger.logWarning(TAG, "registerSubscribeManager refreshLocalSubscribeInfo error");
            } finally {
                publisher = null;
                hostPid = null;
            }
        }
    }

    /**
     * In-process callback stored under COMMON_CHANNEL. It hands publishes to dispatchPublish and
     * answers counts and host lists from SubscribeManager.
     */
    private static class LocalChannel extends PublishCallbackStub {

        /**
         * Passes the caller's chain along. A null data entity is ignored, and any exception during
         * dispatch is printed rather than sent back.
         */
        @Override
        public void publish(ParcelPublishData data, ParcelInvokeChain invokeChain) {
            if (data == null) return;
            try {
                PublishedData pub = data.getData();
                dispatchPublish(pub.getPublisher(), invokeChain.getChain(), pub.getData());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Looks up the manager by publisher pid and channel name; a missing manager or an
         * exception yields 0.
         */
        @Override
        public int getSubscribeCount(
                String publisherPid,
                String channelName,
                String subscribeChannelPid
        ) throws RemoteException {
            // 当前需要返回订阅计数给发布端
            SubscribeManager manager =
                    SubscribeManager.getInstanceByName(publisherPid, channelName);
            if (manager == null) {
                return 0;
            }
            try {
                return manager.getSubscriberCount(subscribeChannelPid);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        /**
         * Same as the chained publish, but starts from a fresh empty chain.
         */
        @Override
        public void publish(ParcelPublishData data) {
            // 本地发布数据
            if (data == null) return;
            try {
                PublishedData pub = data.getData();
                dispatchPublish(pub.getPublisher(), PathChain.obtain(), pub.getData());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Produces one JSON string per SubscribeInfo, in getAllSubscribeInfo order; no
         * subscriptions gives an empty array.
         */
        @Override
        public String[] getSubscribeHosts() {
            List<SubscribeInfo> allSubscribeInfo = SubscribeManager.getAllSubscribeInfo();
            String[] strs = new String[allSubscribeInfo.size()];
            for (int i = 0; i < allSubscribeInfo.size(); i++) {
                strs[i] = toJsonString(allSubscribeInfo.get(i));
            }
            return strs;
        }
    }
}
