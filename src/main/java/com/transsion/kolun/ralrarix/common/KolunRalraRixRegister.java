/*
 * Registers this process's API services and subscription channels with a cross-process RalraRix
 * server, and reaches remote channels through that server. Client and service start-up both check
 * for the server's provider, then post work through RalraRixProcess, and then register service
 * components, subscribe stubs, the remote IPC proxy and a global subscribe listener. Several
 * static fields hold state that every entry point shares: the support flag, the cached process
 * info, the single remote proxy and two lazily created state listeners. When the server reports
 * state 2, the listeners run the registration again, so these steps are meant to be repeatable.
 */
package com.transsion.kolun.ralrarix.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.RemoteException;
import android.text.TextUtils;

import com.transsion.apiinvoke.IApiService;
import com.transsion.apiinvoke.channel.ApiChannel;
import com.transsion.apiinvoke.channel.LocalChannel;
import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.common.router.APIClassEntity;
import com.transsion.apiinvoke.common.router.ApiRouterManager;
import com.transsion.apiinvoke.common.router.ChannelEntity;
import com.transsion.apiinvoke.common.router.ProcessInfo;
import com.transsion.apiinvoke.invoke.api.InvokeChannel;
import com.transsion.apiinvoke.ipc.APISubscribeCenter;
import com.transsion.apiinvoke.ipc.ApiServiceConnect;
import com.transsion.apiinvoke.ipc.ParcelPublisher;
import com.transsion.apiinvoke.subscribe.Publisher;
import com.transsion.apiinvoke.subscribe.SubscribeManager;
import com.transsion.kolun.ralrarix.ApiPublisherConnection;
import com.transsion.kolun.ralrarix.IRalraRixServer;
import com.transsion.kolun.ralrarix.ISubscribeBusServer;
import com.transsion.kolun.ralrarix.KolunIPCChannel;
import com.transsion.kolun.ralrarix.RalraRixService;
import com.transsion.kolun.ralrarix.RalraRixStateChangeListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 1. 支持API在多进程下跨进程调用
 * 2. 支持主动注册，自动扫描注册API
 * 3. 支持跨进程数据订阅
 */
@SuppressWarnings("unused")
public class KolunRalraRixRegister {
    /**
     * Created once by the first initClientBusListener call and reused afterwards. The lambda
     * therefore keeps the context and ChannelEntity from that first call, even when later calls
     * pass a different entity.
     */
    private static RalraRixStateChangeListener sClientStateChangeListener;
    /**
     * Created once by the first initServiceRemote call. Like the client listener, it keeps the
     * context and channel name captured on that first call.
     */
    private static RalraRixStateChangeListener sServiceStateChangeListener;
    /**
     * Built lazily by getProcessInfo and shared by every subscribe registration.
     * registerSubscribeChannel calls putChannel on this instance directly, while the unregister
     * paths call putChannel on a clone.
     */
    private static ProcessInfo sProcessInfo;
    private static final String TAG = "ApiInvokeRegister";
    private static final String MANAGER_PACKAGE = "com.transsion.apiinvoke.routermap";
    /**
     * The single remote ChannelCreator. registerRemoteIpcProxy creates it on first use, and later
     * calls clear its cached channels instead of replacing it.
     */
    private static RemoteIPCChannelProxy sRemoteChannelProxy;
    /**
     * Starts as true and is overwritten by isRalraRixSupport on every initClient or initService
     * run. The query, unregister and remote-register methods return early (false, null or "0")
     * when it is false, so before any init they act as if the server is supported.
     */
    private static boolean SUPPORT_RALRARIX = true;

    /**
     * Passed to the initServiceAsync variants. onRalraRixSuccess is called at the end of
     * initServiceRemote, after the state listener has been added.
     */
    public interface InitRalraRixCallback {
        void onRalraRixSuccess();
        void onRalraRixFault(int faultMode, String errorMsg);
    }

    /**
     * client版本注册机制，如果你在一个App里，既是service也是client, 这里不能做区分，此时优先使用service
     *
     * @param context
     */
    @Deprecated
    public static void initClientAsync(Context context) {
        // Runs the single-argument initClient on a worker through RalraRixUtils. Any later work is
        // posted again by RalraRixProcess.
        RalraRixUtils.postWorkRunnable(() -> initClient(context));
    }

    /**
     * 注意：此api会扫描并分析注册的code目录下的注册文件，一定是耗时操作，确认异步执行，注意时序问题
     * service版本注册机制，如果你在一个App里，既是service也是client, 这里不能做区分，此时优先使用service
     *
     * @param context
     */
    public static void init(Context context) {
        // Goes to the deprecated initService(context), which passes an empty channel name and a
        // false async flag, so the default common channel is used when no channels are scanned.
        initService(context);
    }

    /**
     * 注意：此api会扫描并分析注册的code目录下的注册文件，一定是耗时操作，确认异步执行，注意时序问题
     * client版本注册机制，如果你在一个App里，既是service也是client, 这里不能做区分，此时优先使用service
     *
     * @param context
     */
    public static void initClient(Context context) {
        // The current process name becomes the channel name. If it is empty, nothing is registered
        // and no callback is posted.
        String processName = RalraRixUtils.getCurProcessName(context);
        if (TextUtils.isEmpty(processName)) {
            ApiInvokeLog.logWarning(TAG, "serviceRegister processName == NULL");
            return;
        }

        // A local channel entity named after the process, handed to the overload that starts the
        // server process.
        ChannelEntity curChannelEntity = ChannelEntity.createLocalChannel(processName);
        initClient(context, curChannelEntity);
    }

    /**
     * 创建client端的OxygenBus状态监听，并检查OxygenBus是否可用
     *
     * @param context
     */
    @Deprecated
    private static void initClientBusListener(Context context, ChannelEntity channelEntity) {
        // 创建监听器
        if (sClientStateChangeListener == null) {
            // Ignores every state except 2. On state 2 it calls the two-argument initClient, which
            // posts a new client start and later a forced registration.
            sClientStateChangeListener = state -> {
                ApiInvokeLog.logWarning(TAG, "initClientBusListener AppService started ==>>" + channelEntity);
                // 判断状态是否成功
                if (state != 2) {
                    ApiInvokeLog.logWarning(TAG, "initServiceBusListener state not connect " + state);
                    return;
                }
                // Re-entering here registers the same listener instance with the lifecycle again,
                // through initClientBusListener.
                initClient(context, channelEntity);
            };
        }
        // 添加并检查当前OxygenBus是否可用
        addStateListenerAndCheck(context, sClientStateChangeListener);
    }

    /**
     * Kept as a direct alias of the two-argument initClient.
     */
    @Deprecated
    private static void connectRalraRixClient(Context context, ChannelEntity channelEntity) {
        initClient(context, channelEntity);
    }

    /**
     * 拉起OxygenBus进程后初始化Client端注册
     *
     * @param appContext
     * @param channelEntity
     */
    public static void initClient(Context appContext, ChannelEntity channelEntity) {
        // The RalraRixService instance must exist before the post, because the callback and the
        // registration steps look up the server through it.
        RalraRixService.initInstance(appContext);
        // Posted with zero delay. Only onOxygenProcessStart does any registration; a fault is only
        // logged.
        RalraRixProcess.postClient(appContext, new RalraRixProcess.Callback() {
            @Override
            public void onOxygenProcessStart() {
                // force is true, so the already-connected check in the three-argument initClient
                // never skips registration on this path.
                KolunRalraRixRegister.initClient(appContext, channelEntity, true);
            }

            @Override
            public void onOxygenProcessFault() {
                ApiInvokeLog.logInfo(TAG, "onOxygenProcessFault" + channelEntity.channelName);
            }
        }, 0L);
    }

    /**
     * 初始化Client端注册,适用于一个APP既有Service又作为Client端的情况, 需要准确知道包名、类名、进程名
     *
     * @param context
     * @param channelEntity
     * @param force 为true时即使已连接也重新注册
     */
    private static void initClient(Context context, ChannelEntity channelEntity, boolean force) {
        // 判断系统是否支持OxygenBus
        SUPPORT_RALRARIX = isRalraRixSupport(context);
        // The result is written to the shared flag, so an unsupported device also disables the
        // query and unregister methods for the whole process.
        if (!SUPPORT_RALRARIX) {
            ApiInvokeLog.logWarning(TAG, "initClient not support ralraRix");
            return;
        }
        // Before the skip check, the listener and the remote proxy are set up unconditionally.
        // This means registerRemoteIpcProxy clears the proxy's cached channels on every call, even
        // when the rest is skipped.
        ApiInvokeLog.logInfo(TAG, "initClient start ==>>" + channelEntity.channelName);
        // 加载service根据当前的组件情况及监听的componentListener，这里监听又AppService
        initClientBusListener(context, channelEntity);
        // 注册远程IPC代理
        registerRemoteIpcProxy(context);

        // 判断如果当前client状态是否已经UP了，如果已经UP了且非强制注册，则不进行处理，直接返回
        if (ApiServiceConnect.getInstance().isConnect(channelEntity.channelName) && SubscribeManager.hasGlobalSubscribeNotify() && !force) {
            // The skip needs all three conditions: the channel is connected, a global subscribe
            // notify is installed, and force is false. If any one fails, the full registration
            // below runs.
            ApiInvokeLog.logWarning(TAG, "initClient already connected, skip !!! " + channelEntity.channelName);
            return;
        }
        // 注册远端服务组件，这里可以包含多个Service, 这里只传递了自己
        registerServiceComponent(context, channelEntity);
        // 注册Subscribe服务组件
        registerSubscribeChannel(context, channelEntity.channelName);
        // 注册远端Subscribe
        registerRemoteSubscribe(context);
        // The order is service component, then subscribe stub, then global subscribe listener. The
        // listener goes last, so its presence also marks that a full client registration reached
        // the end.
        ApiInvokeLog.logInfo(TAG, "initClient end ==>>" + channelEntity.channelName);
    }

    /**
     * Only registers service components with the server. It installs no proxy, subscribe stub or
     * listener.
     */
    public static void serviceRegister(Context context) {
        // The router's channel map is copied first, so the loop walks a snapshot even if
        // registrations change the router meanwhile.
        Map<String, ChannelEntity> channelMap = new HashMap<>(ApiRouterManager.getChannelMap());
        ApiInvokeLog.logWarning(TAG, "serviceRegister entityMap size " + channelMap.size());
        if (channelMap.size() > 0) {
            for (Map.Entry<String, ChannelEntity> etr : channelMap.entrySet()) {
                registerServiceComponent(context, etr.getValue());
            }
        } else {
            String processName = RalraRixUtils.getCurProcessName(context);
            if (TextUtils.isEmpty(processName)) {
                ApiInvokeLog.logWarning(TAG, "serviceRegister processName == NULL");
                return;
            }
            // With no known channels, a local channel named after the process is registered with
            // an empty API-name array.
            registerServiceComponent(context, ChannelEntity.createLocalChannel(processName, new String[0]));
        }
    }

    /**
     * The full service-side registration, run once the server process starts and again from the
     * service state listener. The proxy comes first, then each channel's component, subscribe stub
     * and local channel, then the global subscribe listener.
     */
    private static void serviceRegister(Context context, Map<String, ChannelEntity> channelMap) {
        registerRemoteIpcProxy(context);
        for (Map.Entry<String, ChannelEntity> etr : channelMap.entrySet()) {
            ChannelEntity channelEntity = etr.getValue();
            registerServiceComponent(context, channelEntity);
            registerSubscribeChannel(context, channelEntity.channelName);
            // With a null class array, registerChannel rescans the local API classes for this
            // entity. It also registers the component and subscribe stub again and refreshes the
            // proxy, so each of these reaches the server more than once per channel.
            registerChannel(context, channelEntity, null);
        }
        registerRemoteSubscribe(context);
    }

    /**
     * 扫描当前app的channel和api
     */
    public static void autoScanLocalApiServices(Context context, String[] scanningModules) {
        // The explicit module list is tried first. A full scan runs only when that list is absent
        // or empty, produces no class names, or any of its classes fails to register.
        try {
            boolean allRegistered = true;
            // do/while(false) is a block that break can leave, so a fully registered module list
            // skips the fallback scan.
            do {
                // 如果传了扫描module, 更加module去扫描注册文件情况
                if (scanningModules != null && scanningModules.length > 0) {
                    // Names are built from module names alone. For example, module "app" becomes
                    // MANAGER_PACKAGE + ".appApiRouterMap". Whether such a class exists is only
                    // learned when ApiRouterManager.register is called.
                    Set<String> classPaths = findServiceClass(scanningModules);
                    allRegistered = allServiceRegistered(classPaths);
                    // 如果自动扫描没有全部完整注册, 则走自动扫描所有
                    if (allRegistered) {
                        break;
                    }
                }
                // The fallback reads the "scan-module" metadata or lists the package. Its result
                // is not checked, so failures there are only logged inside allServiceRegistered.
                ApiInvokeLog.logWarning(TAG, "autoScanLocalApiServices, with error, auto scan and register....");
                Set<String> classPaths = findServiceClass(context);
                allServiceRegistered(classPaths);
            } while (false);
            // Runs after either path. Any exception in the scan is printed and swallowed, so
            // callers cannot tell that a scan failed.
            ApiRouterManager.listRegisterServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a null or empty set, which sends autoScanLocalApiServices to the fallback.
     * Otherwise every name is attempted, and one failure makes the result false without stopping
     * the loop.
     */
    private static boolean allServiceRegistered(Set<String> classPaths) {
        boolean allRegistered = true;
        if (classPaths == null || classPaths.isEmpty()) {
            return false;
        }
        Iterator<String> iterator = classPaths.iterator();
        while (iterator.hasNext()) {
            String registerService = iterator.next();
            if (!ApiRouterManager.register(registerService)) {
                allRegistered = false;
                ApiInvokeLog.logWarning(TAG, "autoScanLocalApiServices, register " + registerService + " fail ... ");
            }
        }
        return allRegistered;
    }

    /**
     * Each discovered class is loaded with Class.forName and registered with ApiRouterManager. The
     * given entity is added as a router channel only after the loop, and only if no exception
     * escapes it.
     */
    public static void autoScanLocalApiServices(Context context, ChannelEntity channelEntity) {
        try {
            Set<String> classPaths = findServiceClass(context);
            Iterator<String> iterator = classPaths.iterator();
            while (iterator.hasNext()) {
                String packageClass = iterator.next();
                registerApiServiceByChannel(packageClass, channelEntity);
            }
            ApiInvokeLog.logWarning(TAG, "autoScanLocalApiServices found packageClass ==> " + Arrays.toString(classPaths.toArray()));
            ApiRouterManager.addNewChannel(channelEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 找到所有的服务类
     *
     * @param context
     * @return
     */
    private static Set<String> findServiceClass(Context context) {
        // Module names come from the manifest meta-data key "scan-module", which is a
        // comma-separated list. For example, "a, b" splits into "a" and " b", and the second is
        // trimmed later.
        Set<String> classPaths = new HashSet<>();

        try {
            String myPackageName = context.getPackageName();
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(myPackageName, PackageManager.GET_META_DATA);
            String multiDexModules = applicationInfo.metaData == null ? null
                    : applicationInfo.metaData.getString("scan-module");
            if (!TextUtils.isEmpty(multiDexModules)) {
                String[] scanningModules = multiDexModules.split(",");
                classPaths = findServiceClass(scanningModules);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The package listing is used when the meta-data is missing or empty, or the package
        // lookup fails. A non-empty meta-data string always yields at least one module name, so it
        // never reaches here.
        if (classPaths.isEmpty()) {
            classPaths.addAll(autoScanLocalServiceClass(context));
        }

        return classPaths;
    }

    /**
     * Duplicate module names collapse because the result is a HashSet. A null element in the array
     * would throw at trim.
     */
    private static Set<String> findServiceClass(String[] scanningModules) {
        Set<String> classPaths = new HashSet<>();
        for (String module : scanningModules) {
            // For example, " core " becomes MANAGER_PACKAGE + ".coreApiRouterMap".
            classPaths.add(MANAGER_PACKAGE + "." + module.trim() + "ApiRouterMap");
        }
        ApiInvokeLog.logInfo(TAG, "findServiceClass form scan-module " + Arrays.toString(scanningModules));
        return classPaths;
    }

    /**
     * Lists class names under MANAGER_PACKAGE through RalraRixUtils. A lookup, IO or interrupt
     * failure is printed and yields an empty set.
     */
    private static Set<String> autoScanLocalServiceClass(Context context) {
        Set<String> classPaths = new HashSet<>();
        if (classPaths.isEmpty()) {
            try {
                classPaths.addAll(RalraRixUtils.getFileNameByPackageName(context, MANAGER_PACKAGE));
            } catch (PackageManager.NameNotFoundException | IOException | InterruptedException e) {
                e.printStackTrace();
            }
            ApiInvokeLog.logInfo(TAG, "findServiceClass form package scan");
        }

        return classPaths;
    }

    /**
     * A missing class is printed and skipped, so the other classes in the scan still register.
     */
    private static void registerApiServiceByChannel(String packageClass, ChannelEntity channelEntity) {
        try {
            ApiRouterManager.register(Class.forName(packageClass));
            ApiInvokeLog.logWarning(TAG, "registerApi packageClass ==> " + packageClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty arrays do nothing. Each class is registered on its own, with no result check.
     */
    public static void registerApis(Class<IApiService>[] apiServiceClass) {
        if (apiServiceClass == null || apiServiceClass.length == 0) {
            return;
        }
        for (Class<IApiService> apiCls : apiServiceClass) {
            ApiRouterManager.registerApi(apiCls);
            ApiInvokeLog.logWarning(TAG, "addDynamicChannel, registerApi " + apiCls);
        }
    }

    /**
     * 隐式channel注册
     */
    public static void registerChannel(Context context, ChannelEntity channelEntity) {
        // Passing null makes registerChannel scan for API classes instead of using an explicit
        // list.
        registerChannel(context, channelEntity, null);
    }

    /**
     * 注册channel
     *
     * @param channelEntity
     */
    public static void registerChannel(Context context, ChannelEntity channelEntity, Class<IApiService>[] apiServiceClass) {
        // The local creator is added before the router channel, so local invocations of this
        // channel can resolve. The remote proxy and global subscribe listener are set up last.
        ApiChannel.getInstance().addLocalChannelCreator(new ApiChannel.LocalChannelCreator(channelEntity));
        // 添加到router服务
        ApiRouterManager.addNewChannel(channelEntity);
        registerSubscribeChannel(context, channelEntity.channelName);
        registerServiceComponent(context, channelEntity);
        if (apiServiceClass != null && apiServiceClass.length > 0) {
            registerApis(apiServiceClass);
        } else {
            // This is the path taken when no explicit classes are given. It also calls
            // ApiRouterManager.addNewChannel again for the same entity.
            autoScanLocalApiServices(context, channelEntity);
        }
        ApiRouterManager.listRegisterServer();
        // This also clears any remote channels the proxy cached before.
        registerRemoteIpcProxy(context);
        registerRemoteSubscribe(context);
    }

    /**
     * 初始化service端channel
     */
    public static void initServiceChannel(Context context, ChannelEntity channelEntity) {
        // Creates the proxy only when it is missing. Unlike registerChannel, an existing proxy
        // keeps its cached remote channels here.
        if (sRemoteChannelProxy == null) {
            registerRemoteIpcProxy(context);
        }
        ApiChannel.getInstance().addLocalChannelCreator(new ApiChannel.LocalChannelCreator(channelEntity));
        autoScanLocalApiServices(context, channelEntity);
        registerServiceComponent(context, channelEntity);
        registerSubscribeChannel(context, channelEntity.channelName);
    }

    /**
     * 注册远程IPC
     *
     * @param context
     */
    public static synchronized void registerRemoteIpcProxy(Context context) {
        // Synchronized so two threads cannot both create a proxy. Every call after the first
        // empties the proxy's channel cache and adds the same creator to ApiChannel again.
        ApiInvokeLog.logWarning(TAG, "registerRemoteIpcProxy ");
        if (sRemoteChannelProxy == null) {
            sRemoteChannelProxy = new RemoteIPCChannelProxy(context);
            ApiChannel.getInstance().addChannelCreator(sRemoteChannelProxy);
        } else {
            sRemoteChannelProxy.clearConnection();
            ApiChannel.getInstance().addChannelCreator(sRemoteChannelProxy);
        }
    }

    /**
     * 重新注册远程IPC代理后获取远程channel
     *
     * @param context
     * @param channelName
     */
    public static synchronized InvokeChannel getChannelRealTime(Context context, String channelName) {
        // Registering again empties the cache, so getChannel below creates a new KolunIPCChannel
        // rather than returning a cached one. The result is null when support is off or the server
        // does not list the channel as registered.
        registerRemoteIpcProxy(context);
        if (sRemoteChannelProxy == null) {
            return null;
        }
        if (!sRemoteChannelProxy.shouldHandle(channelName)) {
            return null;
        }
        return sRemoteChannelProxy.getChannel(channelName);
    }

    /**
     * True only when support is on and RalraRixService returns a server binder. It does not check
     * any particular channel.
     */
    public static boolean isRalraRixConnected(Context context) {
        if (!SUPPORT_RALRARIX) {
            return false;
        }
        return RalraRixService.getRalraRixServer(context) != null;
    }

    /**
     * 断开远程连接
     *
     * @param context
     * @param channelName
     */
    public static void disconnectChannel(Context context, String channelName) {
        // Does nothing when unsupported or when no server is available. A remote failure is
        // logged, not thrown.
        if (!SUPPORT_RALRARIX) {
            return;
        }
        try {
            IRalraRixServer ralraRix = RalraRixService.getRalraRixServer(context);
            if (ralraRix == null) {
                return;
            }
            ralraRix.disconnectChannel(channelName);
        } catch (RemoteException e) {
            ApiInvokeLog.logWarning(TAG, "disconnectChannel error channelName " + channelName + " " + e.getMessage());
        }
    }

    /**
     * 判断远程某个channel是否已连接
     *
     * @param context
     * @param channelName
     */
    public static boolean isChannelConnected(Context context, String channelName) {
        // False on no support, no server, or a remote exception, so callers cannot tell "not
        // connected" apart from "could not ask".
        try {
            if (!SUPPORT_RALRARIX) {
                return false;
            }
            IRalraRixServer ralraRixServer = RalraRixService.getRalraRixServer(context);
            return ralraRixServer != null && ralraRixServer.isChannelConnected(channelName);
        } catch (RemoteException e) {
            ApiInvokeLog.logWarning(TAG, "isChannelConnected error channelName " + channelName + " " + e.getMessage());
        }
        return false;
    }

    /**
     * 判断远程某个channel是否已注册
     *
     * @param context
     * @param channelName
     */
    public static boolean isChannelRegistered(Context context, String channelName) {
        // Same fallback rules as isChannelConnected, but asks whether the server has the channel
        // registered.
        if (!SUPPORT_RALRARIX) {
            return false;
        }
        try {
            IRalraRixServer ralraRixServer = RalraRixService.getRalraRixServer(context);
            return ralraRixServer != null && ralraRixServer.isChannelRegistered(channelName);
        } catch (RemoteException e) {
            ApiInvokeLog.logWarning(TAG, "isChannelRegistered error channelName " + channelName + " " + e.getMessage());
        }
        return false;
    }

    /**
     * 获取OxygenBus版本
     *
     * @param context
     */
    public static String getRalraRixVersion(Context context) {
        // Returns "0" when support is off, no server is available, or the remote call fails.
        try {
            if (SUPPORT_RALRARIX) {
                IRalraRixServer ralraRix = RalraRixService.getRalraRixServer(context);
                if (ralraRix != null) {
                    return ralraRix.getRalraRixVersion();
                }
            }
        } catch (RemoteException e) {
            ApiInvokeLog.logWarning(TAG, "getRalraRixVersion error " + e.getMessage());
        }
        return "0";
    }

    /**
     * 寻找远程某个channel
     *
     * @param context
     * @param apiName
     */
    public static String findAPIChannel(Context context, String apiName) {
        // Returns null for an unsupported server, a missing server or an empty apiName, without
        // making a remote call.
        if (!SUPPORT_RALRARIX) {
            return null;
        }
        IRalraRixServer ralraRixServer = RalraRixService.getRalraRixServer(context);
        if (ralraRixServer == null || TextUtils.isEmpty(apiName)) {
            return null;
        }
        try {
            return ralraRixServer.findChannel(apiName);
        } catch (RemoteException e) {
            ApiInvokeLog.logWarning(TAG, "findAPIChannel error apiService "
                    + apiName + " " + e.getMessage());
        }
        return null;
    }

    /**
     * 去掉注册
     *
     * @param context
     * @param channelEntity
     */
    public static void removeServiceChannel(Context context, ChannelEntity channelEntity) {
        // The service is unregistered first and the subscribe stub second. Any exception from
        // either is logged, and if the first throws, the second does not run.
        try {
            unRegisterChannel(context, channelEntity.channelName);
            unRegisterSubscribe(context, channelEntity.channelName);
        } catch (Exception e) {
            ApiInvokeLog.logWarning(TAG, "removeServiceChannel error " + e);
        }
    }

    /**
     * 注册service组件
     *
     * @param channelEntity
     */
    private static void registerServiceComponent(Context context, ChannelEntity channelEntity) {
        // The entity's channelService is sent as the API-name list, and its package and class
        // names form the component. A missing server or a remote failure leaves the channel
        // unregistered, with no error reported to the caller.
        IRalraRixServer ralraRixServer = RalraRixService.getRalraRixServer(context);
        if (ralraRixServer == null) {
            ApiInvokeLog.logWarning(TAG, "registerServiceComponent ralraRixServer == null " + channelEntity);
            return;
        }
        try {
            ApiInvokeLog.logWarning(TAG, "registerServiceComponent \n " + channelEntity);
            ralraRixServer.registerService(channelEntity.channelName, channelEntity.channelService,
                    new ComponentName(channelEntity.packageName, channelEntity.className));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册事件变更
     */
    public static void registerSubscribe(Context context) {
        // The global listener is installed first. With no channels, "" is passed, and
        // registerSubscribeChannel replaces it with the process name.
        Map<String, ChannelEntity> channelMap = new HashMap<>(ApiRouterManager.getChannelMap());
        try {
            registerRemoteSubscribe(context);
            if (channelMap.size() == 0) {
                registerSubscribeChannel(context, "");
            } else {
                for (Map.Entry<String, ChannelEntity> stringChannelEntityEntry : channelMap.entrySet()) {
                    // The cast through Map.Entry<?, ?> yields the same ChannelEntity that getValue
                    // would return.
                    ChannelEntity channelEntity = (ChannelEntity) ((Map.Entry<?, ?>) stringChannelEntityEntry).getValue();
                    registerSubscribeChannel(context, channelEntity.channelName);
                }
            }
        } catch (Exception e) {
            ApiInvokeLog.logWarning(TAG, "registerSubscribe error " + e);
        }
    }

    /**
     * 取消Service注册
     *
     * @param context
     * @param channelName
     */
    public static void unRegisterChannel(Context context, String channelName) {
        // Unregisters only this channel's service. Subscribe stubs are left alone;
        // removeServiceChannel handles both.
        if (!SUPPORT_RALRARIX) {
            return;
        }
        IRalraRixServer ralraRixServer;
        try {
            ralraRixServer = RalraRixService.getRalraRixServer(context);
            if (ralraRixServer == null) {
                return;
            }
            // 当前进程所带的服务也要主动下线
            ralraRixServer.unRegisterService(channelName);
        } catch (RemoteException e) {
            ApiInvokeLog.logWarning(TAG, "unRegisterChannel error channelName " + channelName + " " + e.getMessage());
        }
    }

    /**
     * Needs a subscribe server. The shared process info is cloned, so putChannel does not add this
     * channel to the cached instance.
     */
    public static void unRegisterSubscribe(Context context, String channelName) {
        if (!SUPPORT_RALRARIX) {
            return;
        }
        if (RalraRixService.getSubscribeServer(context) == null) {
            return;
        }
        try {
            ProcessInfo processInfo = getProcessInfo(context).clone();
            processInfo.putChannel(channelName);
            ApiPublisherConnection.getInstance().unRegisterRemoteSubscribeStub(context, processInfo, channelName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消所有channel的订阅注册
     *
     * @param context
     */
    public static void unRegisterSubscribe(Context context) {
        // Clearing the global notify makes hasGlobalSubscribeNotify false. As a result, the next
        // registerRemoteSubscribe installs a new listener, and initClient no longer treats the
        // client as already registered.
        if (!SUPPORT_RALRARIX) {
            return;
        }
        if (RalraRixService.getSubscribeServer(context) == null) {
            return;
        }
        SubscribeManager.setGlobalSubscribeNotify(null);
        Map<String, ChannelEntity> channelMap = new HashMap<>(ApiRouterManager.getChannelMap());
        try {
            if (channelMap.size() == 0) {
                // With no channels, the shared, uncloned process info is sent together with an
                // empty channel name.
                ApiPublisherConnection.getInstance().unRegisterRemoteSubscribeStub(context, getProcessInfo(context), "");
                return;
            }
            for (Map.Entry<String, ChannelEntity> etr : channelMap.entrySet()) {
                ChannelEntity channelEntity = etr.getValue();
                ProcessInfo processInfo = getProcessInfo(context).clone();
                processInfo.putChannel(channelEntity.channelName);
                ApiPublisherConnection.getInstance().unRegisterRemoteSubscribeStub(context, processInfo, channelEntity.channelName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a LocalChannel holds a service manager. For any other channel, including a null lookup
     * result, a warning is logged.
     */
    public static void unRegisterApiService(String channelName, String apiName) {
        InvokeChannel invokeChannel = ApiChannel.getInstance().getChannel(channelName);
        if (invokeChannel instanceof LocalChannel) {
            ((LocalChannel) invokeChannel).getServiceManager().unRegisterService(apiName);
            return;
        }
        ApiInvokeLog.logWarning(TAG, "cannot register, not a local channel " + channelName + " apiName " + apiName);
    }

    /**
     * Registers an instance at runtime rather than a scanned class. It works only on a channel
     * that resolves to a LocalChannel here.
     */
    public static void registerDynamicApiService(String channelName, String apiName, IApiService iApiService) {
        InvokeChannel invokeChannel = ApiChannel.getInstance().getChannel(channelName);
        if (invokeChannel instanceof LocalChannel) {
            ((LocalChannel) invokeChannel).getServiceManager().registerService(apiName, iApiService);
            return;
        }
        ApiInvokeLog.logWarning(TAG, "cannot register, not a local channel " + channelName + " apiName " + apiName);
    }

    /**
     * Installs at most one listener. Its presence is also part of initClient's already-connected
     * check.
     */
    public static void registerRemoteSubscribe(Context context) {
        if (!SubscribeManager.hasGlobalSubscribeNotify()) {
            ApiInvokeLog.logWarning(TAG, "registerRemoteSubscribe");
            SubscribeManager.setGlobalSubscribeNotify(new DataCenterSubscribeChangeListener(context));
        }
    }

    /**
     * 注册远程Channel
     *
     * @param context
     * @param channelName
     * @param apiNames
     * @param componentName
     * @return
     */
    public static boolean registerRemoteChannel(Context context, String channelName, String[] apiNames,
                                                ComponentName componentName) {
        // Returns false if support is off, no server is available, the server rejects the
        // registration, or the remote call fails.
        if (!SUPPORT_RALRARIX) {
            return false;
        }
        try {
            IRalraRixServer ralraRixServer = RalraRixService.getRalraRixServer(context);
            return ralraRixServer != null &&
                    ralraRixServer.registerService(channelName, apiNames,
                            componentName);
        } catch (RemoteException e) {
            ApiInvokeLog.logWarning(TAG, "registerRemoteChannel error channelName " + channelName + " " + e.getMessage());
        }
        return false;
    }

    /**
     * Silently skips when no subscribe server exists. An empty name falls back to the process name
     * from ProcessInfo.
     */
    private static void registerSubscribeChannel(Context context, String channelName) {
        if (RalraRixService.getSubscribeServer(context) == null) {
            return;
        }
        ProcessInfo processInfo = getProcessInfo(context);
        if (TextUtils.isEmpty(channelName)) {
            channelName = processInfo.process();
        }
        // Unlike the unregister paths, this mutates the shared cached ProcessInfo rather than a
        // clone.
        processInfo.putChannel(channelName);
        ApiPublisherConnection.getInstance().registerRemoteSubscribeStub(context, processInfo, channelName);
    }

    /**
     * Fills in the cache once, with the process name, the pid as a string and the package name.
     * Later calls return at once.
     */
    private static synchronized void initProcessInfo(Context context) {
        if (sProcessInfo != null) return;
        int pid = android.os.Process.myPid();
        String processName = RalraRixUtils.getCurProcessName(context);
        String packageName = context.getPackageName();
        sProcessInfo = new ProcessInfo(processName, String.valueOf(pid), packageName, "1.5.141");
    }

    /**
     * 获取进程信息
     *
     * @param context
     */
    private static ProcessInfo getProcessInfo(Context context) {
        // The check outside the lock avoids locking once the cache is set. The check inside stops
        // two threads from both building it; initProcessInfo also checks and locks the same class
        // monitor.
        if (sProcessInfo == null) {
            synchronized (KolunRalraRixRegister.class) {
                if (sProcessInfo == null) {
                    initProcessInfo(context);
                }
            }
        }
        return sProcessInfo;
    }

    /**
     * Resolves remote channels for ApiChannel by asking the RalraRix server, and keeps one
     * KolunIPCChannel per channel name.
     */
    private static class RemoteIPCChannelProxy implements ApiChannel.ChannelCreator {
        /**
         * Concurrent map, so clearConnection can run while getChannel is synchronized on the
         * proxy.
         */
        private final Map<String, KolunIPCChannel> remoteChannelMap = new ConcurrentHashMap<>();
        private final Context mContext;

        public RemoteIPCChannelProxy(Context context) {
            mContext = context;
        }

        void clearConnection() {
            remoteChannelMap.clear();
        }

        @Override
        public String findServiceChannel(String apiName) {
            // Returns "" rather than null when there is no server, no match, or a remote failure.
            IRalraRixServer ralraRixServer = RalraRixService.getRalraRixServer(mContext);
            if (ralraRixServer == null) {
                return "";
            }
            try {
                String channel = ralraRixServer.findChannel(apiName);
                return channel == null ? "" : channel;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public synchronized InvokeChannel getChannel(String channelName) {
            // Synchronized, so two threads asking for the same name share one new KolunIPCChannel
            // instead of each creating one.
            KolunIPCChannel ipcInvokeChannel = remoteChannelMap.get(channelName);
            if (ipcInvokeChannel == null) {
                ipcInvokeChannel = new KolunIPCChannel(mContext, channelName);
                remoteChannelMap.put(channelName, ipcInvokeChannel);
            }
            ApiInvokeLog.logInfo(TAG, "RemoteIPCChannelProxy, getChannel connectChannel "
                    + channelName + " current connected " + (ipcInvokeChannel.getApiInterface() == null));
            return ipcInvokeChannel;
        }

        @Override
        public boolean shouldHandle(String channelName) {
            // Only channels the server reports as registered are handled. Any failure or lack of
            // support answers false.
            if (!SUPPORT_RALRARIX) {
                ApiInvokeLog.logWarning(TAG, "shouldHandle not support ralraRix " + channelName);
                return false;
            }
            IRalraRixServer ralraRixServer = RalraRixService.getRalraRixServer(mContext);
            if (ralraRixServer == null) {
                return false;
            }
            try {
                return ralraRixServer.isChannelRegistered(channelName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 订阅变更监听
     */
    private static class DataCenterSubscribeChangeListener implements SubscribeManager.SubscribeCenterCountChangeListener {
        /**
         * Kept for server lookups in every callback.
         */
        private final Context mContext;
        private final String subscribeName;

        private DataCenterSubscribeChangeListener(Context context) {
            mContext = context;
            // The package name plus the id of the constructing thread. For example, package "p" on
            // thread 12 gives "p12". The id is fixed at construction, not per callback.
            subscribeName = context.getPackageName() + Thread.currentThread().getId();
        }

        @Override
        public void onSubscribe(Publisher publisher, int subscribeCount) {
            try {
                APISubscribeCenter subscribeCenter = getSubscribeCenter();
                if (subscribeCenter == null) {
                    ApiInvokeLog.logWarning(TAG, "DataCenterSubscribeChangeListener APISubscribeCenter is Null");
                    return;
                }
                ApiInvokeLog.logWarning(TAG, "DataCenterSubscribeChangeListener onSubscribe publisher " + publisher + " subscribeName " + subscribeName + " subscribeCount " + subscribeCount);
                subscribeCenter.onSubscribe(new ParcelPublisher(publisher), subscribeName, subscribeCount);
                ApiPublisherConnection.getInstance().onSubscribeChange(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUnSubscribe(Publisher publisher, int subscribeCount) {
            try {
                APISubscribeCenter subscribeCenter = getSubscribeCenter();
                if (subscribeCenter == null) {
                    ApiInvokeLog.logWarning(TAG, "DataCenterSubscribeChangeListener APISubscribeCenter is Null");
                    return;
                }
                ApiInvokeLog.logInfo(TAG, "DataCenterSubscribeChangeListener onUnSubscribe publisher "
                        + publisher + " subscribeName " + subscribeName + " subscribeCount " + subscribeCount);
                subscribeCenter.onUnSubscribe(new ParcelPublisher(publisher), subscribeName, subscribeCount);
                ApiPublisherConnection.getInstance().onSubscribeChange(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void refreshSubscribeCenter(Publisher.Host host, String methodName) {
            ISubscribeBusServer subscribeBusServer = RalraRixService.getSubscribeServer(mContext);
            if (subscribeBusServer == null) {
                return;
            }
            try {
                int typeCount = subscribeBusServer.findSubscribeTypeCount(host.channel, host.apiName, methodName);
                ApiInvokeLog.logInfo(TAG, "DataCenterSubscribeChangeListener "
                        + "refreshSubscribeCenter , channel" + host.channel + " apiName "
                        + host.apiName + " matcher " + methodName + " typeCount " + typeCount);
                if (typeCount > 0) {
                    onSubscribe(Publisher.create(host, methodName), typeCount);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Null when there is no subscribe server or the remote call fails, which makes the
         * callbacks return early.
         */
        private APISubscribeCenter getSubscribeCenter() {
            ISubscribeBusServer subscribeBusServer = RalraRixService.getSubscribeServer(mContext);
            if (subscribeBusServer == null) {
                return null;
            }
            try {
                return subscribeBusServer.getSubscribeCenter();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * 对OxygenBus的可用性进行检查
     * 如果已经可用，直接走逻辑
     * 如果不可用，添加状态回调监听，在回调里面走具体的逻辑，然后尝试唤起
     * @param context
     * @param listener
     */
    private static void addStateListenerAndCheck(Context context, RalraRixStateChangeListener listener) {
        // 获取OxygenBus生命周期管理器
        RalraRixService.BusServiceLifecycle lifecycle = RalraRixService.getLifeCycle(context);
        // 先添加状态监听
        lifecycle.addRalraRixStateChangeListener(listener);
        // 检查当前应用的OxygenBus是否被启动
        boolean isAppServiceStart = RalraRixUtils.isAppServiceProcessStarted(context);
        // The listener is added before the check, so a state change during the check still reaches
        // it. startListen runs only when the app service process is not already running.
        ApiInvokeLog.logWarning(TAG, "addStateListenerAndCheck startListen  isAppServiceStart " + isAppServiceStart);
        if (!isAppServiceStart) {
            lifecycle.startListen();
        }
    }

    /**
     * 注意：此api会扫描并分析注册的code目录下的注册文件，一定是耗时操作，确认异步执行，注意时序问题
     * service版本注册机制，如果你在一个App里，既是service也是client, 这里不能做区分，此时优先使用service
     *
     * @param context
     * @param channelService
     */
    public static void initServiceAsync(Context context, String channelService) {
        // The async variants pass true, but no thread is posted here. The flag goes to
        // initServiceRemote, where it picks which completion message is logged.
        initService(context, channelService, null, true, null);
    }

    /**
     * 注意：此api会扫描并分析注册的code目录下的注册文件，一定是耗时操作，确认异步执行，注意时序问题
     * service版本注册机制，如果你在一个App里，既是service也是client, 这里不能做区分，此时优先使用service
     *
     * @param context
     */
    @Deprecated
    public static void initService(Context context) {
        // Passes an empty channel name, so a default common channel is used when no channels were
        // scanned.
        initService(context, "");
    }

    /**
     * 注意：此api会扫描并分析注册的code目录下的注册文件，一定是耗时操作，确认异步执行，注意时序问题
     * service版本注册机制，如果你在一个App里，既是service也是client, 这里不能做区分，此时优先使用service
     *
     * @param context
     * @param channelService
     */
    @Deprecated
    public static void initService(Context context, String channelService) {
        // The synchronous variant, with no scan modules and no callback.
        initService(context, channelService, null, false, null);
    }

    /**
     * 注意：此api会扫描并分析注册的code目录下的注册文件，一定是耗时操作，确认异步执行，注意时序问题
     * service版本注册机制，如果你在一个App里，既是service也是client, 这里不能做区分，此时优先使用service
     *
     * @param context
     */
    public static void initServiceAsync(Context context, String channelService, String[] scanningModules) {
        // Explicit module names are tried before the meta-data and package scans.
        initService(context, channelService, scanningModules, true, null);
    }

    @Deprecated
    public static void initService(Context context, String channelService, String[] scanningModules) {
        // Synchronous counterpart of the three-argument initServiceAsync.
        initService(context, channelService, scanningModules, false, null);
    }

    /**
     * 注意：此api会扫描并分析注册的code目录下的注册文件，一定是耗时操作，确认异步执行，注意时序问题
     * service版本注册机制，如果你在一个App里，既是service也是client, 这里不能做区分，此时优先使用service
     *
     * @param context
     */
    public static void initServiceAsync(
            Context context,
            String channelService,
            String[] scanningModules,
            InitRalraRixCallback callback
    ) {
        // The same as the module variant, with the callback's onRalraRixSuccess called after
        // remote registration.
        initService(context, channelService, scanningModules, true, callback);
    }

    public static void initServiceAsync(Context context, String channelService, InitRalraRixCallback callback) {
        // No modules are given, so the scan uses the meta-data or the package listing.
        initService(context, channelService, null, true, callback);
    }

    /**
     * Checks for support, scans local APIs, and ensures at least one channel exists. Then it posts
     * the server process start, and initServiceRemote does the registration. If support is
     * missing, the callback is never called.
     */
    private static void initService(
            final Context appContext,
            final String channelName,
            String[] scanningModules,
            boolean isAsyncInit,
            InitRalraRixCallback callback
    ) {
        // 初始化OxygenBus服务
        RalraRixService.initInstance(appContext);
        // 判断系统是否支持OxygenBus
        SUPPORT_RALRARIX = isRalraRixSupport(appContext);
        if (!SUPPORT_RALRARIX) {
            ApiInvokeLog.logWarning(TAG, "initService not support ralraRix");
            return;
        }
        ApiInvokeLog.logWarning(TAG, "initService " + isAsyncInit + " start >>>  channelName " + channelName);
        // 扫描本地Api
        autoScanLocalApiServices(appContext, scanningModules);
        // Snapshots are taken after the scan, so they include everything just registered.
        Map<String, ChannelEntity> channelMap = new HashMap<>(ApiRouterManager.getChannelMap());
        Map<String, APIClassEntity> routerMap = new HashMap<>(ApiRouterManager.getRouterMap());

        // 如果服务为空，只添加一个通用channel
        if (channelMap.isEmpty()) {
            // Every scanned API name goes into the single common channel. If no APIs were found,
            // the array is empty.
            String[] apiNames = new String[routerMap.size()];
            routerMap.keySet().toArray(apiNames);
            String packageName = appContext.getPackageName();
            int pid = android.os.Process.myPid();
            CommonApiChannel commonChannel;
            // 未传channel，使用默认的通用channel
            if (channelName == null || "".equals(channelName)) {
                // A null or empty name picks the default constructor, which does not take a
                // channel name.
                commonChannel = new CommonApiChannel(packageName, pid, apiNames);
            } else {
                // 否则使用传递的channel做作为注册channel
                commonChannel = new CommonApiChannel(channelName, packageName, pid, apiNames);
            }
            // 将channel添加到路由管理器
            ApiRouterManager.addNewChannel(commonChannel.toChannelEntity());
            ApiInvokeLog.logWarning(TAG, "initServiceChannelMap, add commonChannel " + commonChannel.channelName());
        } else {
            ApiInvokeLog.logWarning(TAG, "initServiceChannelMap, empty Services ");
        }
        // 拉起OxygenBus进程
        RalraRixProcess.postServer(appContext, new RalraRixProcess.Callback() {
            @Override
            public void onOxygenProcessStart() {
                // Registration happens only once the process starts. On a fault nothing runs, so
                // the callback gets no call in that case.
                initServiceRemote(appContext, channelName, isAsyncInit, callback);
            }

            @Override
            public void onOxygenProcessFault() {
            }
        }, 0L);
    }

    private static void initServiceRemote(Context appContext, String channelName, boolean isAsyncInit, InitRalraRixCallback callback) {
        // Runs in the RalraRixProcess callback. It registers every known channel right away, then
        // sets up the listener for later state changes.
        ApiInvokeLog.logWarning(TAG, "initService " + isAsyncInit + " sync start >>>  channelName " + channelName);
        // 最后注册相关自己相关的服务
        serviceRegister(appContext, new HashMap<>(ApiRouterManager.getChannelMap()));

        // 创建并监听服务状态变更
        if (sServiceStateChangeListener == null) {
            // Acts only on state 2. It rereads the router's channels each time, so channels added
            // after start-up are registered too.
            sServiceStateChangeListener = state -> {
                // 判断状态是否成功
                if (state != 2) {
                    ApiInvokeLog.logWarning(TAG, "initServiceBusListener state not connect " + state);
                    return;
                }
                Map<String, ChannelEntity> entityMap = new HashMap<>(ApiRouterManager.getChannelMap());
                ApiInvokeLog.logWarning(TAG, "initServiceBusListener channelName " + channelName + " channel map " + entityMap);
                // With no channels, only a subscribe stub is registered, under the captured name
                // or under the process name when that name is empty.
                if (entityMap.isEmpty()) {
                    ApiInvokeLog.logError(TAG, "initServiceBusListener empty " +
                            "channelName, please register with client");
                    try {
                        registerSubscribeChannel(appContext, channelName);
                    } catch (Exception e) {
                        ApiInvokeLog.logError(TAG, "initServiceBusListener registerSubscribeChannel error ");
                    }
                    return;
                }
                // 先移除当前的channelCreator
                if (sRemoteChannelProxy != null) {
                    // The proxy is removed before serviceRegister, whose registerRemoteIpcProxy
                    // call clears its cache and adds it back.
                    ApiChannel.getInstance().removeChannelCreator(sRemoteChannelProxy);
                }
                // 监听到服务发生变化,重新注册处理
                serviceRegister(appContext, entityMap);
            };
        }
        // 添加并检查当前OxygenBus是否可用
        addStateListenerAndCheck(appContext, sServiceStateChangeListener);
        if (isAsyncInit) {
            ApiInvokeLog.logWarning(TAG, "initService syncServiceRegister done >>>  channelName " + channelName);
        } else {
            ApiInvokeLog.logWarning(TAG, "initService done >>>  channelName " + channelName);
        }
        // Called even if registerServiceComponent found no server and returned silently, so
        // success means the steps ran, not that the server accepted them.
        if (callback != null) {
            callback.onRalraRixSuccess();
        }
    }

    /**
     * Support means the provider component can be found and is enabled. A missing package or
     * provider is printed and treated as unsupported.
     */
    private static boolean isRalraRixSupport(Context context) {
        ComponentName componentName = new ComponentName("com.transsion.kolun.aiservice",
                "com.transsion.kolun.ralrarix.RalraRixProvider");
        try {
            ProviderInfo providerInfo = context.getPackageManager().getProviderInfo(componentName, 0);
            return providerInfo != null && providerInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
