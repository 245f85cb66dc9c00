/*
 * Keeps two static registries for the whole process: channel name to ChannelEntity, and api name
 * to APIClassEntity. Entries arrive in three ways: direct adds, registerApi reading a RouterApi
 * annotation, or register. register finds static loadApiRouters and loadApiChannels methods on a
 * class by reflection and hands them the live maps to fill. Lookups such as findChannel,
 * getApiEntity and isInService then read those maps. Writers lock on the map object itself, while
 * getChannel, getApiEntity, isInService, getRouterMap and getChannelMap read without that lock and
 * return the maps themselves.
 */
package com.transsion.apiinvoke.common.router;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.common.annotation.RouterApi;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ApiRouterManager {
    private static final String REGISTER_MANAGER_METHOD = "loadApiRouters";
    private static final String REGISTER_CHANNEL_METHOD = "loadApiChannels";
    /**
     * The singleton holds no state of its own; every registry member here is static.
     */
    private volatile static ApiRouterManager instance;
    /**
     * Names of classes already handed the router map, guarded by routerMap's lock in
     * registerApiRouter. A name is recorded before its loader method is looked up, so a class that
     * lacks the method is still recorded and never retried.
     */
    private static List<String> registerList = new ArrayList<>();

    /**
     * Keyed by channel name; adding a channel under an existing name replaces the earlier entry.
     */
    private static Map<String, ChannelEntity> channelMap = new HashMap<>();
    /**
     * Keyed by apiName; a later registration of the same name replaces the earlier one.
     */
    private static Map<String, APIClassEntity> routerMap = new HashMap<>();

    private ApiRouterManager() {
    }

    public static void addLocalChannel(String channelName, String[] serverArray) {
        synchronized (channelMap) {
            channelMap.put(channelName, ChannelEntity.createLocalChannel(channelName, serverArray));
        }
    }

    public static void addNewChannel(ChannelEntity channelEntity) {
        synchronized (channelMap) {
            channelMap.put(channelEntity.channelName, channelEntity);
        }
    }

    /**
     * Scans every channel's service list and returns the first channel that lists server, or null
     * if none does. Null entries and empty lists are skipped. HashMap order decides which channel
     * wins when two list the same server.
     */
    public static ChannelEntity findChannel(String server) {
        ChannelEntity entity;
        synchronized (channelMap) {
            for (Map.Entry<String, ChannelEntity> entry : channelMap.entrySet()) {
                entity = entry.getValue();
                if (entity != null && entity.channelService != null && entity.channelService.length != 0) {
                    for (String s : entity.channelService) {
                        if (s.equals(server)) return entity;
                    }
                }
            }
        }
        return null;
    }

    public static APIClassEntity getApiEntity(String apiName) {
        return routerMap.get(apiName);
    }

    public static ChannelEntity getChannel(String channelName) {
        return channelMap.get(channelName);
    }

    public static Map<String, ChannelEntity> getChannelMap() {
        return channelMap;
    }

    public static ApiRouterManager getInstance() {
        if (instance == null) {
            synchronized (ApiRouterManager.class) {
                if (instance == null) {
                    instance = new ApiRouterManager();
                }
            }
        }

        return instance;
    }

    public static Map<String, APIClassEntity> getRouterMap() {
        return routerMap;
    }

    public static boolean isInService(String apiName) {
        return routerMap.containsKey(apiName);
    }

    public static void listRegisterChannel() {
        synchronized (channelMap) {
            for (Map.Entry<String, ChannelEntity> entry : channelMap.entrySet()) {
                ApiInvokeLog.logInfo("ApiRouterManager", "channel  ==>>  channel " + entry.getKey() + " entity : " + entry);
            }
        }
    }

    public static void listRegisterServer() {
        synchronized (routerMap) {
            for (Map.Entry<String, APIClassEntity> entry : routerMap.entrySet()) {
                ApiInvokeLog.logInfo("ApiRouterManager", "api ==>>  key " + entry.getKey() + " entity : " + entry);
            }
        }
    }

    /**
     * Returns true once the class loads, even if it has neither loader method, because those
     * failures are caught inside registerApiRouter and registerChannel. Returns false only on
     * ClassNotFoundException.
     */
    public static boolean register(String className) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
            register(clazz);
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void registerApi(Class clazz) {
        Annotation[] annotations;
        RouterApi annotation;

        // A class without RouterApi yields an empty array and is ignored. With repeated
        // annotations, only the first is used.
        annotations = clazz.getAnnotationsByType(RouterApi.class);
        if (annotations == null || annotations.length == 0) {
            return;
        }

        annotation = (RouterApi) annotations[0];
        APIClassEntity entity = APIClassEntity.createLocalServer(annotation.packageName(), annotation.apiName(),
                clazz, annotation.constructorType(), annotation.livingTime());
        synchronized (routerMap) {
            routerMap.put(entity.apiName, entity);
        }
    }

    private static void registerApiRouter(Class clazz) {
        synchronized (routerMap) {
            if (null != clazz) {
                try {
                    if (registerList.contains(clazz.getName())) return;
                    else registerList.add(clazz.getName());
                    // 先将xxxx class加入 registerList
                    // 找到generate类里面对应的方法
                    Method method = clazz.getMethod(REGISTER_MANAGER_METHOD, Map.class);
                    Map<String, APIClassEntity> apiClassEntityMap = routerMap;
                    // The static method receives the live routerMap and runs while its lock is
                    // held, so its puts land straight in the registry.
                    method.invoke(null, apiClassEntityMap);

                } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e1) {
                    // A missing method or a failure inside the loader is only printed, and "init
                    // success" is still logged below.
                    e1.printStackTrace();
                }
                ApiInvokeLog.logInfo("ApiRouterManager", "init success ");
            }
        }
    }

    /**
     * Unlike router loading, this keeps no record of classes already seen, so registering the same
     * class again calls loadApiChannels again.
     */
    private static void registerChannel(Class clazz) {
        synchronized (channelMap) {
            if (null != clazz) {
                // 找到generate类里面对应的方法
                try {
                    // getMethod finds only public methods, so loadApiChannels must be public and
                    // static.
                    Method method = clazz.getMethod(REGISTER_CHANNEL_METHOD, Map.class);
                    Map<String, ChannelEntity> apiClassEntityMap = channelMap;
                    method.invoke(null, apiClassEntityMap);
                } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e1) {
                    e1.printStackTrace();
                }
                ApiInvokeLog.logInfo("ApiRouterManager", "init success ");
            }
        }
    }

    /**
     * Loading with initialize=true runs the class's static initializers through the given loader.
     * Unlike the one-argument overload, this reports no result to the caller.
     */
    public static void register(String className, ClassLoader loader) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className, true, loader);
            register(clazz);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routers load first, then channels; each step holds only its own map's lock, never both at
     * once.
     */
    public static void register(Class clazz) {
        registerApiRouter(clazz);
        registerChannel(clazz);
    }
}
