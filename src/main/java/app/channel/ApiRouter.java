/*
 * A single instance, reached through getInstance, holds two ordered provider lists and two
 * dispatcher caches that every lookup shares. Lookups walk a list while holding that list's
 * monitor, and each helper then takes the router's own monitor, so checking a provider, reading
 * the cache and storing a new dispatcher happen as one step. The all-match methods collect one
 * dispatcher per matching provider, while the first-match methods stop at the earliest hit, so
 * registration order decides which dispatcher wins.
 */
package app.channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import logging2.ApiLogger;
import registry.ChannelRegistration;
import dispatch.TaskDispatcher;

/**
 * Process-wide router. It resolves a channel name or a client alias to TaskDispatchers, asking
 * local providers before remote ones and caching what they create per channel name (remote ones
 * per provider too).
 */
public class ApiRouter {

    /**
     * One map serves all local providers and is keyed by channel name alone. A later local
     * provider that matches the same name therefore gets the ServiceChannel the first one stored.
     */
    private final Map<String, TaskDispatcher> localChannels = new ConcurrentHashMap<>();
    private final Map<ChannelProvider, Map<String, TaskDispatcher>> remoteChannels = new ConcurrentHashMap<>();

    /**
     * Copy-on-write lists let each loop run over a snapshot, so an add or remove during a lookup
     * does not disturb the iteration.
     */
    private final List<LocalChannelProvider> localProviders = new CopyOnWriteArrayList<>();
    private final List<ChannelProvider> remoteProviders = new CopyOnWriteArrayList<>();

    /**
     * 返回本地服务的的具柄
     */
    private TaskDispatcher getLocalChannel(LocalChannelProvider localChannelFactory, String channel) {
        synchronized (this) {
            // A provider that does not claim the name returns null without touching the cache, and
            // the caller moves on to the next provider.
            if (localChannelFactory.matchesChannel(channel)) {
                TaskDispatcher handler = localChannels.get(channel);
                // A cached ServiceChannel is reused as it is. Anything else, including an empty
                // slot, gets a fresh dispatcher from this provider, which is stored only if it is
                // non-null.
                if (handler instanceof ServiceChannel) {
                } else {
                    handler = localChannelFactory.createChannel(channel);
                    if (handler != null) {
                        localChannels.put(channel, handler);
                    }
                }
                ApiLogger.logInfo("ApiChannel","found local channel " + channel);

                return handler;
            }
        }
        return null;

    }

    /**
     * 返回本地服务的的具柄
     */
    private TaskDispatcher getLocalChannelByAlias(LocalChannelProvider localChannelFactory, String client) {
        synchronized (this) {
            // The provider maps the alias to a name, with null or empty meaning no match. That
            // name is then searched across all local providers, not only this one, and only a
            // ServiceChannel comes back.
            String channel = localChannelFactory.resolveAlias(client);
            if (channel == null || "".equals(channel)) {
                return null;
            }
            return findLocalChannel(channel);
        }
    }

    /**
     * 外部，需要另外保存
     */
    private TaskDispatcher getRemoteChannel(ChannelProvider remoteChannelFactory, String channel) {
        synchronized (this) {
            if (remoteChannelFactory.matchesChannel(channel)) {
                // Each provider keeps its own handlers, so two providers of one name never share one.
                Map<String, TaskDispatcher> handlers =
                        remoteChannels.computeIfAbsent(remoteChannelFactory, k -> new ConcurrentHashMap<>());
                TaskDispatcher handler = handlers.get(channel);
                // An empty slot or a cached ServiceChannel is filled with a newly created
                // dispatcher, and any other cached type is reused.
                if (handler == null || handler instanceof ServiceChannel) {
                    handler = remoteChannelFactory.createChannel(channel);
                    if (handler != null) {
                        handlers.put(channel, handler);
                    }
                }
                ApiLogger.logInfo("ApiChannel","found remote channel " + channel);
                return handler;
            }
        }
        return null;
    }
    private TaskDispatcher getRemoteChannelByAlias(ChannelProvider remoteChannelFactory, String client) {
        synchronized (this) {
            // Uses the same alias rule as the local path, but the resulting name is then resolved
            // with this provider only.
            String channel = remoteChannelFactory.resolveAlias(client);
            if (channel == null || "".equals(channel)) {
                return null;
            }
            return getRemoteChannel(remoteChannelFactory,channel);
        }
    }

    /**
     * Holder idiom: the class loader builds the instance once, on the first getInstance call,
     * without explicit locking.
     */
    private static class SingletonHolder {
        private static final ApiRouter instance = new ApiRouter();
    }
    public static ApiRouter getInstance() {
        return ApiRouter.SingletonHolder.instance;
    }

    private ApiRouter() {
    }

    /**
     * The synchronized check-then-add keeps each provider in the list at most once, as judged by
     * equals.
     */
    public synchronized void addRemoteProvider(ChannelProvider provider) {
        if (!remoteProviders.contains(provider)) {
            remoteProviders.add(provider);
        }
    }

    public synchronized void addLocalProvider(LocalChannelProvider provider) {
        if (!localProviders.contains(provider)) {
            localProviders.add(provider);
        }
    }

    public ServiceChannel findLocalChannel(String channel) {
        TaskDispatcher handler = null;
        synchronized (localProviders) {
            for (LocalChannelProvider localHandlerFactory : localProviders) {
                handler = getLocalChannel(localHandlerFactory, channel);
                if (handler != null) {
                    break;
                }
            }
        }
        // A match that is not a ServiceChannel is dropped and reported as null.
        return (handler instanceof ServiceChannel) ? (ServiceChannel)handler :null;
    }
    public List<TaskDispatcher> getAllChannels(String channel) {
        List<TaskDispatcher> result = new ArrayList<>();

        // 先 local 后 remote
        synchronized (localProviders) {
            for (LocalChannelProvider localHandlerFactory : localProviders) {
                TaskDispatcher handler = getLocalChannel(localHandlerFactory, channel);
                if (handler != null) {
                    result.add(handler);
                }
            }
        }
        synchronized (remoteProviders) {
            for (ChannelProvider remoteHandlerFactory : remoteProviders) {
                TaskDispatcher handler = getRemoteChannel(remoteHandlerFactory, channel);
                if (handler != null) {
                    result.add(handler);
                }
            }
        }
        return result;
    }
    public List<TaskDispatcher> resolveAllChannels(String channel, String client) {
        // A non-empty channel name wins and the alias is ignored. A null or empty name falls back
        // to the alias lookup.
        if (channel != null && !"".equals(channel)) {
            // 优先使用
            return getAllChannels(channel);
        }
        // For example, if two local providers and one remote provider all map the alias, the list
        // holds the two local results first and the remote one last. Duplicates are not removed,
        // so the two local entries can be the same cached object.
        List<TaskDispatcher> result = new ArrayList<>();

        // 先 local 后 remote
        synchronized (localProviders) {
            for (LocalChannelProvider localHandlerFactory : localProviders) {
                TaskDispatcher handler = getLocalChannelByAlias(localHandlerFactory, client);
                if (handler != null) {
                    result.add(handler);
                }
            }
        }
        synchronized (remoteProviders) {
            for (ChannelProvider remoteHandlerFactory : remoteProviders) {
                TaskDispatcher handler = getRemoteChannelByAlias(remoteHandlerFactory, client);
                if (handler != null) {
                    result.add(handler);
                }
            }
        }
        return result;
    }

    /**
     * Returns null when no provider in either list matches the name.
     */
    public TaskDispatcher getFirstChannel(String channel) {
        // 先 local 后 remote
        synchronized (localProviders) {
            for (LocalChannelProvider localHandlerFactory : localProviders) {
                TaskDispatcher handler = getLocalChannel(localHandlerFactory, channel);
                if (handler != null) {
                    return handler;
                }
            }
        }
        synchronized (remoteProviders) {
            for (ChannelProvider remoteHandlerFactory : remoteProviders) {
                TaskDispatcher handler = getRemoteChannel(remoteHandlerFactory, channel);
                if (handler != null) {
                    return handler;
                }
            }
        }
        return null;
    }

    public TaskDispatcher resolveFirstChannel(String channel, String client) {
        if (channel != null && !"".equals(channel)) {
            // 优先使用
            return getFirstChannel(channel);
        }
        // 按别名只查本地频道
        synchronized (localProviders) {
            for (LocalChannelProvider localHandlerFactory : localProviders) {
                TaskDispatcher handler = getLocalChannelByAlias(localHandlerFactory, client);
                if (handler != null) {
                    return handler;
                }
            }
        }
        return null;
    }

    /**
     * This is not synchronized. The handlers cached for this provider go with it.
     */
    public void removeRemoteProvider(ChannelProvider provider) {
        remoteProviders.remove(provider);
        remoteChannels.remove(provider);
    }
    /* ------------------------------------[频道服务]------------------------------------ */

    public static class LocalChannelProvider implements ChannelProvider{
        private ChannelRegistration config;

        public LocalChannelProvider() {
        }

        /**
         * The registration supplies both the channel name this provider answers to and its alias
         * set.
         */
        public LocalChannelProvider(ChannelRegistration config) {
            this.config = config;
        }

        @Override
        public boolean matchesChannel(String channel) {
            ChannelRegistration config = this.config;
            // With no registration nothing matches, so createChannel is reached only when config
            // is non-null.
            return config != null && config.channelName.equals(channel);
        }

        @Override
        public TaskDispatcher createChannel(String channel) {
            // The requested name is not used. Each call builds a new ServiceChannel from the
            // registration, which is why getLocalChannel caches the result.
            return new ServiceChannel(config);
        }

        @Override
        public String resolveAlias(String alias) {
            ChannelRegistration config = this.config;
            if (config != null && config.hasAlias(alias)) {
                return this.config.channelName;
            }
            // An empty string, not null, signals that no alias matched, and callers treat the two
            // alike.
            return "";
        }
    }

    /**
     * Contract for both kinds of provider: matchesChannel gates createChannel, and resolveAlias
     * returns a channel name, with null or empty meaning none.
     */
    public interface ChannelProvider {
        boolean matchesChannel(String channel);
        TaskDispatcher createChannel(String channel);
        String resolveAlias(String alias);
    }
}
