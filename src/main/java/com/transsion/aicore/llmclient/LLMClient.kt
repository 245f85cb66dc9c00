/*
 * Binds to an on-device LLM service over AIDL and forwards model init, query, streaming, cancel
 * and destroy calls to it. At each of those calls it picks between a scene-based API and an older
 * one. initLLM must run first: it stores the callback, reads the installed service version, binds
 * and blocks up to 10 seconds for the connection, then initializes the model, unbinding again if
 * init returns false. The volatile flags isBound, mIsEngineInit and mRegisterDeathRecipient are
 * written by caller threads, the connection callbacks and the death recipient. Every service call
 * outside initLLM checks isBound first. Run-status queries go to a content provider instead of the
 * binder.
 */
package com.transsion.aicore.llmclient

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.io.use

/**
 * A sceneTag of 0 selects the older API in every method that branches; any other value selects the
 * scene-based API only while mIsNewLLMService is also true.
 */
class LLMClient(val sceneTag: Int = 0) {
    private val TAG = "AICoreLLMClient"
    /**
     * Non-null from serviceConnect until unBinderService. If it is non-null while isBound is
     * false, the next serviceConnect unbinds it and builds a new one.
     */
    @Volatile
    private var mServiceConnection: ServiceConnection? = null   // 服务链接
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. The death recipient leaves
     * it in place, so calls are gated on isBound rather than on this being non-null.
     */
    @Volatile
    private var mAICoreLLMService: IAICoreLLMService? = null    // aidl服务对象
    /**
     * Read only by errorResponseData, so before the first initLLM a disconnect error is only
     * logged.
     */
    private var mResponseCallback: ResponseCallback? = null
    /**
     * Set to true before binding so that onServiceConnected may link the death recipient; reset to
     * false when init returns false or destroyLLM completes.
     */
    @Volatile
    private var mIsEngineInit: Boolean = false
    /**
     * Set true only in onServiceConnected, and cleared by a disconnect, by binder death and by
     * unBinderService.
     */
    @Volatile
    private var isBound = false
    /**
     * Refreshed from the installed service version by initLLM and checkAndInterrupt; it stays
     * false until one of them runs.
     */
    @Volatile
    private var mIsNewLLMService: Boolean = false
    /**
     * Ensures linkToDeath runs at most once per link and unlinkToDeath runs only after a
     * successful link.
     */
    @Volatile
    private var mRegisterDeathRecipient: Boolean = false // 注册死亡监听状态
    /**
     * Compared in getLLMSupportStatus against the first three digits of the service package's
     * version code.
     */
    private val SUPPORT_LLM_CODE = 201
    private val aarBuildTime = "2025-04-02 17:40:56"

    companion object {
        /**
         * Both run-status queries read this URI: checkAndInterrupt filters rows by priorityValue,
         * while isLLMServiceRunning applies no filter.
         */
        private const val AUTHORITY = "com.transsion.aicore.llm.sharedata.cp"
        private val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/values")
    }

    /**
     * 监听服务端进程死亡的 DeathRecipient
     */
    private val deathRecipient = IBinder.DeathRecipient {
        Log.d(TAG, "Service is death")
        // Only isBound is cleared here. The connection stays set, so the next serviceConnect
        // treats it as stale and unbinds it before binding again.
        isBound = false
    }

    /**
     * 服务断开时通过回调返回-2空结果
     */
    private fun errorResponseData() {
        Log.d(TAG, "Service binder disconnect,response error -2")
        if (mResponseCallback != null) {
            // Built on each call and delivered directly on the caller's thread, not through the
            // binder.
            val errorResult = ResponseData(0, "unknown", "", "", 2003, true, false, -2, "LLMService disconnect", "", 100)
            mResponseCallback!!.onResult(errorResult)
        }
    }

    /**
     * 获取端侧支持类型，0/1 不支持，其余支持
     */
    fun getSupportType(context: Context): Int {
        var propValue: Int = 0
        // SystemProperties is reached by reflection because it is not part of the public SDK. A
        // missing, empty or non-numeric property leaves propValue at 0.
        try {
            // 隐藏api，需要反射获取
            val systemProperties = Class.forName("android.os.SystemProperties")
            val getMethod = systemProperties.getMethod("get", String::class.java)

            // 调用 get() 获取 offlinellm_support 属性值
            val value = getMethod.invoke(null, "ro.aicore.offline_llm_support") as String?
            propValue = value?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            Log.e(TAG, "get property class fail $e")
        }
        var supportStatus = 1
        val deviceMode = getDeviceMode()
        Log.d(TAG, "getSupportType deviceMode: $deviceMode, propValue:$propValue")
        // 获取属性值，1:支持，0:不支持
        supportStatus = if ( propValue == 1) 2 else 1
        // Only a property value of exactly 1 yields 2; any other value, such as 0 or 5, yields 1.
        // deviceMode is only logged, and context is not read.
        return supportStatus
    }

    /**
     * 初始化大模型服务
     */
    fun initLLM(context: Context, initTimeout: Int = 10000, limitSize: Int = 100,
                responseCallback: ResponseCallback): Boolean {
        Log.d(TAG, "Version build time: $aarBuildTime")
        // Nullable because a null proxy turns the service call into null; it stays false if
        // binding fails.
        var initResult: Boolean? = false
        Log.d(TAG, "initLLM start")
        // 获取是否支持新服务版本（end side llm）
        mIsNewLLMService = getLLMSupportStatus(context)
        mResponseCallback = responseCallback
        // Wraps the caller's callback in a binder stub so the service can call back across
        // processes; null results are dropped.
        val responseCallbackLaunch = object : IResponseCallback.Stub() {
            override fun onResult(result: ResponseData?) {
                if (result != null)
                    responseCallback.onResult(result)
            }
        }
        // Must be set before serviceConnect, because registerDeathRecipient, which runs from
        // onServiceConnected, links only when this flag is true.
        mIsEngineInit = true
        // 绑定服务
        if (serviceConnect(context))
        {
            // A RemoteException from either branch is treated as an init failure.
            initResult = try {
                if (sceneTag != 0 && mIsNewLLMService) {
                    mAICoreLLMService?.initBaseModel(limitSize, sceneTag, initTimeout, responseCallbackLaunch)
                } else {
                    mAICoreLLMService?.initModel(limitSize, responseCallbackLaunch)
                }
            } catch (e: Exception) {
                Log.e(TAG, "initLLM error: $e")
                false
            }
        }
        // initResult is false after a failed bind, an exception or a false reply, and null only if
        // the proxy was null. The cleanup below runs only for false, but both cases return false.
        Log.d(TAG, "initLLM end initResult: $initResult")
        // 释放LLM
        if (initResult != null && !initResult)
        {
            Log.d(TAG, "init fail, unbinder service")
            unBinderService(context)
            mIsEngineInit = false
        }
        return initResult ?: false
    }

    /**
     * 绑定服务
     */
    private fun serviceConnect(context: Context): Boolean {
        Log.d(TAG, "serviceConnect isBound: $isBound")
        // A live binding is reused, and the death recipient is relinked only if it is not already
        // linked.
        if (mServiceConnection != null && isBound) {
            // 已绑定时需要重新注册监听
            registerDeathRecipient()
            return true
        }
        // A connection with isBound false, for example after binder death, is released before a
        // new one is made.
        if (mServiceConnection != null) {
            unBinderService(context)
        }
        // The latch lets this thread block until either connection callback runs.
        val latch = CountDownLatch(1)
        mServiceConnection = object : ServiceConnection {
            // 链接服务成功，获取service对象
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // The proxy must be set before registering the recipient, because registration
                // links through it.
                mAICoreLLMService = IAICoreLLMService.Stub.asInterface(service)
                registerDeathRecipient()
                isBound = true
                latch.countDown()
                Log.d(TAG, "connected isBound： $isBound")
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                if (mAICoreLLMService != null) {
                    mAICoreLLMService = null
                }
                isBound = false
                Log.d(TAG, "Disconnected isBound: $isBound")
                unregisterDeathRecipient()
                // A disconnect also releases the latch, but since isBound is false, serviceConnect
                // then returns false.
                latch.countDown()
            }
        }
        // Runs each connection callback inline on the thread that dispatches it.
        val executor = Executor { command -> command.run() }
        val intent = Intent("com.transsion.aicore.llm.action.local.service")
        intent.setClassName("com.transsion.aicore.llm", "com.transsion.aicore.llm.AICoreLLMService")
        // This bindService overload requires API level 29 or higher.
        val binderStatus = context.bindService(
            intent, Context.BIND_AUTO_CREATE,
            executor, mServiceConnection!!)
        Log.d(TAG, "serviceConnect wait binder finish")
        // Returns true only if bindService accepted the request, a callback arrived within 10
        // seconds, and that callback was a connect. After a timeout, mServiceConnection stays set.
        Log.d(TAG, "serviceConnect binderStatus: $binderStatus")
        // deal bind service timeout and status
        return binderStatus && latch.await(10, TimeUnit.SECONDS) && isBound
    }

    // 解除绑定服务
    private fun unBinderService(context: Context) {
        Log.d(TAG, "unbinder service isBound: $isBound!")
        // Unlinks first, while the proxy is still reachable through the service field.
        unregisterDeathRecipient()
        // Also done after binder death, since the death recipient clears isBound while the
        // connection stays registered until unbindService.
        if (mServiceConnection != null) {
            try {
                context.unbindService(mServiceConnection!!)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "unbindService fail: $e")
            }
        }
        isBound = false
        mServiceConnection = null
    }

    /**
     * 注册死亡监听
     * 注： IBinder的linkToDeath和unlinkToDeath的调用必须成对，否则会导致系统资源或内存泄露
     * 注： 注册失败mRegisterDeathRecipient为false
     * 注： 监听成功mRegisterDeathRecipient为true
     */
    private fun registerDeathRecipient() {
        Log.d(TAG, "registerDeathRecipient mRegisterDeathRecipient: $mRegisterDeathRecipient, mIsEngineInit: $mIsEngineInit")
        // A null proxy makes the link call a no-op.
        if (!mRegisterDeathRecipient && mIsEngineInit) {
            Log.d(TAG, "register death recipient")
            try {
                mAICoreLLMService?.asBinder()?.linkToDeath(deathRecipient, 0)
                mRegisterDeathRecipient = true
            } catch (e: Exception) {
                mRegisterDeathRecipient = false
                Log.e(TAG, "registerDeathRecipient fail: $e")
            }
        }
    }

    /**
     * 解注册死亡监听
     * 注： IBinder的linkToDeath和unlinkToDeath的调用必须成对，否则会导致系统资源或内存泄露
     * 注： 无监听不需要解注册
     */
    private fun unregisterDeathRecipient() {
        if (mRegisterDeathRecipient) {
            Log.d(TAG, "unregiester death recipient")
            try {
                mAICoreLLMService?.asBinder()?.unlinkToDeath(deathRecipient, 0)
            } catch (e: Exception) {
                Log.e(TAG, "unregisterDeathRecipient fail: $e")
            }
            // Cleared even if unlink throws, so a later register can link again.
            mRegisterDeathRecipient = false
        }
    }

    /*
    * 大模型推理,返回Result
     */
    fun pushQuery(content: String, priority: Int, language: String, timeout: Int = 10000): String {
        var queryResult: String? = ""
        // When unbound, the caller gets an empty string and the -2 error reaches the response
        // callback instead.
        if (isBound) {
            try {
                queryResult = if (sceneTag != 0 && mIsNewLLMService) {
                    mAICoreLLMService?.sendData(sceneTag, timeout, content, priority, language)
                } else {
                    mAICoreLLMService?.pushQueryAsync(content, priority, language)
                }
            } catch (e: Exception) {
                Log.e(TAG, "pushQuery error: $e")
                queryResult = ""
            }
        } else {
            Log.d(TAG, "pushQuery binder disconnect")
            errorResponseData()
        }
        // An empty string stands equally for a disconnect, an exception or a null reply.
        return queryResult ?: ""
    }

    /**
     * 通过回调流式返回推理接口
     */
    fun pushQueryByStream(content: String, priority: Int, limitSize: Int,
                          language: String, timeout: Int = 10000): String {
        var queryResult: String? = ""
        // Same gating and fallbacks as pushQuery; limitSize is passed to both service variants.
        if (isBound) {
            try {
                queryResult = if (sceneTag != 0 && mIsNewLLMService) {
                    mAICoreLLMService?.sendDataByStream(sceneTag, timeout, content, priority, limitSize, language)
                } else {
                    mAICoreLLMService?.pushQueryStream(content, priority, limitSize, language)
                }
            } catch (e: Exception) {
                Log.e(TAG, "pushQueryByStream error: $e")
                queryResult = ""
            }
        } else {
            Log.d(TAG, "pushQueryByStream binder disconnect")
            errorResponseData()
        }
        return queryResult ?: ""
    }

    /**
     * 取消对应taskId
     */
    fun cancelTask(taskId: String) {
        // Returns nothing. A failure shows up only in the log or, when unbound, as the -2
        // callback.
        if (isBound) {
            try {
                if (sceneTag != 0 && mIsNewLLMService) {
                    mAICoreLLMService?.cancelGenerate(sceneTag, taskId)
                } else {
                    mAICoreLLMService?.cancelTask(taskId)
                }
            } catch (e: Exception) {
                Log.e(TAG, "cancelTask error: $e")
            }
        } else {
            Log.d(TAG, "cancelTask binder disconnect")
            errorResponseData()
        }
    }

    /**
     * 查询指定优先级下端侧LLM运行状态，不支持新服务时按服务是否运行返回
     */
    fun checkAndInterrupt(context: Context, priority: Int): LLMRunStatusData {
        Log.d(TAG, "llmRunStatus Version currentVersion: $aarBuildTime, sceneTag: $sceneTag")
        // The version is read again here because this may be called before initLLM.
        mIsNewLLMService = getLLMSupportStatus(context)
        if (!mIsNewLLMService) {
            // With the older service, the first field is fixed to true and the second comes from
            // isLLMServiceRunning.
            return LLMRunStatusData(true, isLLMServiceRunning(context))
        }
        // Returned unchanged when the provider gives no cursor or no row.
        var runStatusData = LLMRunStatusData()
        val projection = arrayOf(
            "isOnlineRun",
            "isOfflineRun",
            "onlineCount",
            "offlineCount"
        )
        val selectionArgs = arrayOf(priority.toString())

        context.contentResolver.query(CONTENT_URI, projection, "priorityValue = ?", selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // 值为0时返回true
                val isOnlineRun = cursor.getInt(cursor.getColumnIndexOrThrow("isOnlineRun")) == 0

                // As with isOnlineRun above, a stored 0 becomes true and any other value becomes
                // false. Example: isOnlineRun 0 and isOfflineRun 1 give (true, false).
                val isOfflineRun = cursor.getInt(cursor.getColumnIndexOrThrow("isOfflineRun")) == 0

                // The counts are only logged; they are not part of the result.
                val onlineCount = cursor.getInt(cursor.getColumnIndexOrThrow("onlineCount"))

                val offlineCount = cursor.getInt(cursor.getColumnIndexOrThrow("offlineCount"))

                Log.d(TAG, "llmRunStatus isOnlineRun: $isOnlineRun")
                Log.d(TAG, "llmRunStatus isOfflineRun: $isOfflineRun")
                Log.d(TAG, "llmRunStatus onlineCount: $onlineCount")
                Log.d(TAG, "llmRunStatus offlineCount: $offlineCount")
                runStatusData = LLMRunStatusData(isOnlineRun, isOfflineRun)
            }
            cursor.close()
        }
        return runStatusData
    }

    /**
     * 通过ContentProvider查询端侧服务是否在运行
     */
    fun isLLMServiceRunning(context: Context): Boolean {
        Log.d(TAG, "isLLMServiceRunning Version currentVersion: $aarBuildTime")
        var isOnlineRun = false
        var isOfflineRun = false
        var onlineCount = 0
        var offlineCount = 0
        val projection = arrayOf(
            "isOnlineRun",
            "isOfflineRun",
            "onlineCount",
            "offlineCount"
        )

        // With no selection, only the first row the provider returns is read.
        context.contentResolver.query(CONTENT_URI, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Here a value above 0 counts as running, whereas checkAndInterrupt maps 0 to
                // true.
                isOnlineRun = cursor.getInt(cursor.getColumnIndexOrThrow("isOnlineRun")) > 0

                isOfflineRun = cursor.getInt(cursor.getColumnIndexOrThrow("isOfflineRun")) > 0

                onlineCount = cursor.getInt(cursor.getColumnIndexOrThrow("onlineCount"))

                offlineCount = cursor.getInt(cursor.getColumnIndexOrThrow("offlineCount"))


                Log.d(TAG, "isLLMServiceRunning isOnlineRun: $isOnlineRun")
                Log.d(TAG, "isLLMServiceRunning isOfflineRun: $isOfflineRun")
                Log.d(TAG, "isLLMServiceRunning onlineCount: $onlineCount")
                Log.d(TAG, "isLLMServiceRunning offlineCount: $offlineCount")
            }
            cursor.close()
        }
        // Either flag is enough. With no cursor or row, both stay false and the result is false.
        val runningStatus = isOnlineRun || isOfflineRun
        Log.d(TAG, "runningStatus: $runningStatus")
        return runningStatus
    }

    /**
     * 通过检测本地模型文件查询是否存在
     */
    fun isModelExist(context: Context): Boolean {
        Log.d(TAG, "Version currentVersion: $aarBuildTime")
        val status = ModelFileUtils.checkLLMModelStatus(context)
        Log.d(TAG, "isModelExist status: $status")
        return status
    }

    /**
     * 消毁本地大模型服务
     */
    fun destroyLLMService(context: Context): Boolean {
        Log.d(TAG, "destroyLLMService isBound: $isBound")
        // When unbound it reports true without calling the service, and a thrown exception also
        // gives true. Only a null proxy or reply gives false, through the fallback.
        val destroyStatus = if (isBound) {
            try {
                mAICoreLLMService?.destroyLLMService()
            } catch (e: Exception) {
                true
            }
        } else true
        Log.d(TAG, "destroyLLMService destroyStatus: $destroyStatus")
        return destroyStatus ?: false
    }

    /**
     * 通过销毁模型的方式来释放本地大模型服务
     * 后续重新使用推理需要重新调用initLLM
     */
    fun destroyLLM(context: Context) {
        Log.d(TAG, "destroyLLM isBound: $isBound")
        // Requires both the bound flag and a live connection; otherwise it only logs.
        val serviceStatus = isBound && mServiceConnection != null
        Log.d(TAG, "destroyLLM serviceStatus: $serviceStatus")
        if (serviceStatus) {
            try {
                if (sceneTag != 0 && mIsNewLLMService) {
                    mAICoreLLMService?.destroyLLM(sceneTag)
                } else {
                    mAICoreLLMService?.destroyModel()
                }
                Log.d(TAG, "destroy LLM service, unbinder service")
                // Unbinding and clearing mIsEngineInit happen only if the destroy call did not
                // throw, so after an exception the binding and the engine flag both remain.
                unBinderService(context)
                mIsEngineInit = false
            } catch (e: Exception) {
                Log.e(TAG, "destroyLLM error: $e")
            }
        } else Log.d(TAG, "destroyLLM binder disconnect")
    }

    /**
     * 获取支持语种列表
     */
    @Throws(RemoteException::class)
    fun getSupportLanguage(): List<LanguageData> {
        Log.d(TAG, "getSupportLanguage")
        val languageList = if (isBound) {
            // RemoteException is not caught here and propagates to the caller, as the annotation
            // declares.
            mAICoreLLMService?.supportLanguage?.languageList
        } else {
            Log.d(TAG, "getSupportLanguage binder disconnect")
            errorResponseData()
            emptyList<LanguageData>()
        }
        return languageList ?: emptyList<LanguageData>()
    }

    /**
     * 查询是否支持新的end side llm服务
     */
    private fun getLLMSupportStatus(context: Context): Boolean {
        var currentLLMVersionCode = 0
        try {
            val pi: PackageInfo = context.getPackageManager()
                .getPackageInfo("com.transsion.aicore.llm", 0)
            // 取versionCode前三位作为版本号
            currentLLMVersionCode = pi.longVersionCode.toString().take(3).toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "AICoreLLM is not exist: $e")
        }
        Log.d(TAG, "getLLMSupportStatus current LLM version code: $currentLLMVersionCode, need version code: $SUPPORT_LLM_CODE, ")
        // A missing package leaves the code at 0, so the status is false.
        val status = currentLLMVersionCode >= SUPPORT_LLM_CODE
        Log.d(TAG, "getLLMSupportStatus status: $status")
        return status
    }

    /**
     * Used only for the log line in getSupportType.
     */
    private fun getDeviceMode(): String {
        return Build.MODEL
    }
}
