/*
 * Resolves channel names and service names to InvokeChannel instances for a process-wide
 * singleton. Two creator lists are consulted, local creators before general ones, and each
 * creator's result is cached per channel name in its own map so later lookups reuse it. Service
 * lookups first ask a creator which channel hosts the service, then resolve that channel name
 * through the same cached path. Lookups lock the creator list before locking this object.
 */
package com.transsion.apiinvoke.channel;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.common.router.ApiRouterManager;
import com.transsion.apiinvoke.common.router.ChannelEntity;
import com.transsion.apiinvoke.invoke.api.InvokeChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiChannel {
    private static final String TAG = "ApiChannel";

    /**
     * Caches keyed by channel name: localChannelMap holds results from local creators, channelMap
     * holds results from general creators, and removeChannel clears entries only from channelMap.
     */
    private final Map<String, InvokeChannel> localChannelMap = new ConcurrentHashMap<>();
    private final Map<String, InvokeChannel> channelMap = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists, so each lookup iterates a snapshot and a creator added during a search
     * is seen only by the next search.
     */
    private final List<LocalChannelCreator> localChannelCreator = new CopyOnWriteArrayList<>();
    private final List<ChannelCreator> channelCreator = new CopyOnWriteArrayList<>();

    /**
     * 设置渠道
     */
    public void addLocalChannelCreator(LocalChannelCreator creator) {
        // Replaces, rather than duplicates, a creator whose ChannelEntity equals the new one's, so
        // adding through this method leaves one creator per equal entity; the list lock keeps the
        // remove and add from interleaving with lookups that hold it.
        synchronized (localChannelCreator) {
            localChannelCreator.removeIf(creator1 -> creator1.getChannel().equals(creator.getChannel()));
            localChannelCreator.add(creator);
        }
    }

    public static ApiChannel getInstance() {
        return ApiChannelHolder.sHolder;
    }

    /**
     * A creator already present by equals is ignored, so registering the same instance twice
     * leaves one entry.
     */
    public synchronized void addChannelCreator(ChannelCreator creator) {
        if (!channelCreator.contains(creator)) {
            channelCreator.add(creator);
        }
    }

    /**
     * Channels this creator already built stay in channelMap until removeChannel is called for
     * their names.
     */
    public void removeChannelCreator(ChannelCreator creator) {
        channelCreator.remove(creator);
    }

    /**
     * Returns null when the creator does not handle the name or yields null; a cached entry is
     * reused only if it is a LocalChannel, otherwise the creator builds a new one and overwrites
     * the cache.
     */
    private InvokeChannel findLocalChannel(LocalChannelCreator creator, String channel) {
        InvokeChannel out = null;
        synchronized (this) {
            if (creator.shouldHandle(channel)) {
                InvokeChannel localChannel = localChannelMap.get(channel);
                if (!(localChannel instanceof LocalChannel)) {
                    localChannel = creator.getChannel(channel);
                    if (localChannel != null) {
                        localChannelMap.put(channel, localChannel);
                    }
                }
                out = localChannel;
                ApiInvokeLog.logInfo(TAG, "found local channel " + channel);
                return out;
            }
            return null;
        }
    }

    /**
     * Asks each local creator in registration order and stops at the first non-null result; if
     * that result is not a LocalChannel the method returns null rather than trying later creators.
     */
    public LocalChannel findLocalChannel(String channel) {
        synchronized (localChannelCreator) {
            InvokeChannel out = null;
            Iterator<LocalChannelCreator> iterator = localChannelCreator.iterator();
            while (iterator.hasNext()) {
                LocalChannelCreator creator = iterator.next();
                out = findLocalChannel(creator, channel);
                if (out != null) {
                    break;
                }
            }
            if (out instanceof LocalChannel) {
                return (LocalChannel) out;
            }
        }
        return null;
    }

    /**
     * Same caching as the local variant, except that a cached LocalChannel counts as a miss: the
     * creator is asked again and its result replaces the entry, while a null result leaves the old
     * entry in the map and returns null.
     */
    private InvokeChannel findOtherChannel(ChannelCreator creator, String channel) {
        synchronized (this) {
            if (creator.shouldHandle(channel)) {
                InvokeChannel ch = channelMap.get(channel);
                if (ch == null || ch instanceof LocalChannel) {
                    ch = creator.getChannel(channel);
                    if (ch != null) {
                        channelMap.put(channel, ch);
                    }
                }
                ApiInvokeLog.logInfo(TAG, "found remote channel " + channel);
                return ch;
            }
            return null;
        }
    }

    /**
     * Consults only the general creators and returns the first non-null channel; local creators
     * are not asked.
     */
    public InvokeChannel findRemoteChannel(String channel) {
        synchronized (channelCreator) {
            Iterator<ChannelCreator> iterator = channelCreator.iterator();
            while (iterator.hasNext()) {
                ChannelCreator creator = iterator.next();
                InvokeChannel found = findOtherChannel(creator, channel);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }

    /**
     * Find a communication channel that supports this API
     */
    public InvokeChannel findChannel(String apiName) {
        // The router maps the API name to a ChannelEntity; an unrouted API gives null, otherwise
        // resolution continues by channel name through getChannel.
        ChannelEntity channelEntity = ApiRouterManager.findChannel(apiName);
        if (channelEntity == null) {
            return null;
        }
        return getChannel(channelEntity.channelName);
    }

    /**
     * 找出本地的其他的渠道访问。
     */
    public InvokeChannel getChannel(String channel) {
        // Local creators win: the general list is searched only if no local creator handles the
        // name or every one that does returns null.
        synchronized (localChannelCreator) {
            Iterator<LocalChannelCreator> iterator = localChannelCreator.iterator();
            while (iterator.hasNext()) {
                LocalChannelCreator item = iterator.next();
                InvokeChannel found = findLocalChannel(item, channel);
                if (found != null) {
                    return found;
                }
            }
        }
        synchronized (channelCreator) {
            Iterator<ChannelCreator> iterator = channelCreator.iterator();
            while (iterator.hasNext()) {
                ChannelCreator creator = iterator.next();
                InvokeChannel found = findOtherChannel(creator, channel);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 找到所有的本地的其他的渠道访问。
     */
    public List<InvokeChannel> getAllChannel(String channel) {
        // Unlike getChannel, every matching creator contributes, so the list holds the local
        // results followed by the general ones, and is empty when nothing handles the name.
        final List<InvokeChannel> out = new ArrayList<>();
        synchronized (localChannelCreator) {
            Iterator<LocalChannelCreator> iterator = localChannelCreator.iterator();
            while (iterator.hasNext()) {
                LocalChannelCreator item = iterator.next();
                InvokeChannel found = findLocalChannel(item, channel);
                if (found != null) {
                    out.add(found);
                }
            }
        }
        synchronized (channelCreator) {
            Iterator<ChannelCreator> iterator = channelCreator.iterator();
            while (iterator.hasNext()) {
                ChannelCreator creator = iterator.next();
                InvokeChannel found = findOtherChannel(creator, channel);
                if (found != null) {
                    out.add(found);
                }
            }
        }
        return out;
    }

    /**
     * The creator only names the channel; resolution then goes through findLocalChannel(String),
     * which scans all local creators, not just this one, and re-enters the list monitor the caller
     * already holds, which Java monitors allow.
     */
    private InvokeChannel findLocalChannelByService(LocalChannelCreator creator, String service) {
        synchronized (this) {
            // 先找到服务对应的channel
            String channelName = creator.findServiceChannel(service);
            // Null and the empty string both mean the service is not in this creator's channel;
            // LocalChannelCreator returns the empty string in that case.
            if (channelName == null || "".equals(channelName)) {
                return null;
            }
            // 找出对应的内部调用channel
            return findLocalChannel(channelName);
        }
    }

    /**
     * A non-empty channel name takes precedence and the service is ignored; with no name, only
     * local creators are searched by service, so a service reachable only through a general
     * creator yields null here.
     */
    public InvokeChannel getChannel(String channel, String service) {
        if (channel != null && !"".equals(channel)) {
            return getChannel(channel);
        } else {
            synchronized (localChannelCreator) {
                Iterator<LocalChannelCreator> iterator = localChannelCreator.iterator();
                while (iterator.hasNext()) {
                    LocalChannelCreator creator = iterator.next();
                    InvokeChannel found = findLocalChannelByService(creator, service);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Same precedence as the two-argument getChannel, but with no channel name both creator lists
     * are searched by service and every hit is collected, local ones first.
     */
    public List<InvokeChannel> getAllChannel(String channel, String service) {
        if (channel != null && !"".equals(channel)) {
            return getAllChannel(channel);
        }
        final List<InvokeChannel> out = new ArrayList<>();
        // search local first
        synchronized (localChannelCreator) {
            Iterator<LocalChannelCreator> iterator = localChannelCreator.iterator();
            while (iterator.hasNext()) {
                LocalChannelCreator creator = iterator.next();
                InvokeChannel found = findLocalChannelByService(creator, service);
                if (found != null) {
                    out.add(found);
                }
            }
        }
        // search remote
        synchronized (channelCreator) {
            Iterator<ChannelCreator> iterator = channelCreator.iterator();
            while (iterator.hasNext()) {
                ChannelCreator creator = iterator.next();
                InvokeChannel found = findOtherChannelByService(creator, service);
                if (found != null) {
                    out.add(found);
                }
            }
        }
        return out;
    }

    /**
     * Clears only the general cache; localChannelMap is left untouched. Returns true when an entry
     * was present for the name.
     */
    public boolean removeChannel(String channel) {
        synchronized (channelMap) {
            return channelMap.remove(channel) != null;
        }
    }

    /**
     * Unlike the local variant, the channel name is resolved with the same creator that named it
     * instead of scanning the whole list.
     */
    private InvokeChannel findOtherChannelByService(ChannelCreator creator, String service) {
        synchronized (this) {
            // 先找到服务对应的channel
            String channelName = creator.findServiceChannel(service);
            if (channelName == null || "".equals(channelName)) {
                return null;
            }
            return findOtherChannel(
                    creator,
                    channelName
            );
        }
    }

    /**
     * Holder idiom: the singleton is built on the first getInstance call, and class initialization
     * makes that construction happen once across threads.
     */
    private static class ApiChannelHolder {
        private static final ApiChannel sHolder = new ApiChannel();
    }

    public interface ChannelCreator {
        InvokeChannel getChannel(String channel);

        boolean shouldHandle(String channel);

        String findServiceChannel(String serviceName);
    }

    /**
     * Binds one ChannelEntity: it handles exactly that entity's channel name and reports the
     * services the entity lists.
     */
    public static class LocalChannelCreator implements ChannelCreator {
        private ChannelEntity mChannel;

        public LocalChannelCreator(ChannelEntity channel) {
            this.mChannel = channel;
        }

        @Override
        public InvokeChannel getChannel(String channel) {
            // Ignores the argument and builds a fresh LocalChannel on every call; the cache in
            // ApiChannel is what keeps one instance per name.
            return new LocalChannel(mChannel);
        }

        @Override
        public boolean shouldHandle(String channel) {
            // Matching is exact, case-sensitive string equality; a creator built with no entity
            // handles nothing.
            return mChannel != null && mChannel.channelName.equals(channel);
        }

        @Override
        public String findServiceChannel(String serviceName) {
            if (mChannel != null && mChannel.isInChannel(serviceName)) {
                return mChannel.channelName;
            }
            // The empty string signals no match; the service-based lookups treat it the same as
            // null.
            return "";
        }

        /**
         * Used by addLocalChannelCreator to find an existing creator for an equal entity.
         */
        protected ChannelEntity getChannel() {
            return mChannel;
        }
    }

    private ApiChannel() {
    }
}
