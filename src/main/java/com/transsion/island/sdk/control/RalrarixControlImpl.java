/*
 * Sends the same island operations as asynchronous remote API requests instead of through a bound
 * service. Each IslandControl call posts to the handler, where an ApiRequest is built with a
 * channel, an API name, a method name and parameters, then invoked without waiting. Callbacks only
 * log the ApiResponse, so a failed request is neither retried nor queued. The remote-call client
 * is registered in the constructor, before any request can be built, and no connection state is
 * kept.
 */
package com.transsion.island.sdk.control;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import com.transsion.island.sdk.bean.Island;
import com.transsion.island.sdk.crypto.LogUtils;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.kolun.ralrarix.common.KolunRalraRixRegister;

/**
 * 基于 Ralrarix 实现的远程服务调用
 *
 */
public final class RalrarixControlImpl implements IslandControl {

    /**
     * Every request here uses this channel together with the API name IslandRalrarixApiService.
     */
    private static final String CHANNEL = "IslandChannel";

    /**
     * Sent as the first parameter of cancel, cancelAll and notifySettingsSwitch requests, but not
     * with notifyIsland.
     */
    private final String packageName;
    private final Handler handler;

    public RalrarixControlImpl(Context context, Handler handler) {
        this.handler = handler;
        packageName = context.getPackageName();
        // 完成远程服务注册
        KolunRalraRixRegister.initClient(context);
    }

    @Override
    public void cancel(int id) {
        handler.post(() -> sendCancel(id));
    }

    @Override
    public void cancelAll() {
        handler.post(this::sendCancelAll);
    }

    @Override
    public void notifySettingsSwitch(int type, boolean isTurnOn) {
        handler.post(() -> sendSettingsSwitch(type, isTurnOn));
    }

    /**
     * With no binding or session held here, connect, disconnect, destroy and user changes have
     * nothing to act on.
     */
    @Override
    public void connect() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void onUserChanged(UserHandle newUser) {

    }

    @Override
    public void notifyIsland(Island island) {
        // Only the island itself is sent; the callback logs success together with the island.
        handler.post(() -> new ApiRequest.Builder()
                .channel(CHANNEL)
                .apiName("IslandRalrarixApiService")
                .apiMethod("notifyIsland")
                .addParameter(island)
                .build()
                .invokeAsync((apiResult) -> LogUtils.logInfo("RalrarixControlImpl",
                        StringBuilderFactory.newStringBuilder("sendIsland ")
                                .append(" isSuccess ").append(apiResult.isSuccess())
                                .append(" island{").append(island).append("}")
                                .toString()
                ))
        );
    }

    private void sendCancelAll() {
        // Cancels this package's islands only; unlike IslandControlImpl there is no local island
        // list to clear.
        new ApiRequest.Builder()
                .channel(CHANNEL)
                .apiName("IslandRalrarixApiService")
                .apiMethod("cancelAll")
                .addParameter(packageName)
                .build()
                .invokeAsync(this::onCancelAllResult);
    }

    /**
     * Result callback from invokeAsync; it reports only whether the request succeeded.
     */
    private void onCancelAllResult(ApiResponse result) {
        LogUtils.logInfo("RalrarixControlImpl",
                StringBuilderFactory.newStringBuilder("cancelAll mPackageName:")
                        .append(packageName)
                        .append(" isSuccess ").append(result.isSuccess())
                        .toString()
        );
    }

    private void sendSettingsSwitch(int type, boolean isTurnOn) {
        // Parameters follow the order IslandControlImpl passes to the proxy: package, type,
        // isTurnOn.
        new ApiRequest.Builder()
                .channel(CHANNEL)
                .apiName("IslandRalrarixApiService")
                .apiMethod("notifySettingsSwitch")
                .addParameter(packageName)
                .addParameter(type)
                .addParameter(isTurnOn)
                .build()
                .invokeAsync((apiResult) -> {
                    onSettingsSwitchResult(type, isTurnOn, apiResult);
                });
    }

    private void onSettingsSwitchResult(int type, boolean isTurnOn, ApiResponse result) {
        // Logs the result code as well as success, so a failed switch can be told apart from
        // others in the log.
        LogUtils.logInfo("RalrarixControlImpl",
                StringBuilderFactory.newStringBuilder("notifySettingsSwitch mPackageName:")
                        .append(packageName)
                        .append(" type ").append(type)
                        .append(" isTurnOn ").append(isTurnOn)
                        .append(" isSuccess ").append(result.isSuccess())
                        .append(" code ").append(result.resultCode)
                        .toString()
        );
    }

    private void sendCancel(int id) {
        // Package then id, matching the argument order of proxy.cancel in IslandControlImpl.
        new ApiRequest.Builder()
                .channel(CHANNEL)
                .apiName("IslandRalrarixApiService")
                .apiMethod("cancel")
                .addParameter(packageName)
                .addParameter(id)
                .build()
                .invokeAsync((apiResult) -> {
                    onCancelResult(id, apiResult);
                });
    }

    private void onCancelResult(int id, ApiResponse result) {
        // Includes the island id, so each cancel result can be matched to its request in the log.
        LogUtils.logInfo("RalrarixControlImpl",
                StringBuilderFactory.newStringBuilder("cancel mPackageName:")
                        .append(packageName)
                        .append(" islandId ").append(id)
                        .append(" isSuccess ").append(result.isSuccess())
                        .append(" code ").append(result.resultCode)
                        .toString()
        );
    }
}
