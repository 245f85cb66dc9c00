/*
 * Android bound Service that exposes a RemoteApiStub binder so other processes can invoke APIs
 * registered in this process. onBind runs ApiInitializer.init and start, then returns the one
 * binder instance created with the service. Each incoming dispatchCall is forwarded to
 * dispatchInvoke. dispatchInvoke looks up the LocalChannel named by the request through ApiRouter
 * and either invokes it or reports channelNotFound through the callback. Subclasses can override
 * dispatchInvoke to change routing.
 */
package com.transsion.apiinvoke.ipc.connect;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.channel2.ApiRequest;
import app.channel2.ApiResult;
import app.channel2.PathChain;

import channel.LocalChannel;
import channel.ResultCallback;

import init.ApiInitializer;

import logging2.ApiLogger;

import app.remote.RemoteApiStub;

import app.channel.ApiRouter;

/**
 * Remote 端的服务，通过Binder给其他进程提供调用
 */
public class CommonRouterApiService extends Service {
    private final static String TAG = "CommonRouterApiService";

    protected final RemoteApiStub binder = new RemoteApiStub() {
        @Override
        protected void dispatchCall(ApiRequest request, PathChain chain, ResultCallback callback) {
            dispatchInvoke(request, chain, callback);
        }
    };

    /**
     * Every branch answers through the callback, either by handing it to the channel or by sending
     * channelNotFound with the request's channel and method. When the caller sends no chain, a new
     * one from PathChain.obtain() is passed, so the channel never receives the null.
     */
    protected void dispatchInvoke(ApiRequest request,
                                        PathChain chain,
                                        ResultCallback callback) {
        LocalChannel channel = ApiRouter.getInstance().findLocalChannel(request.getChannel());
        if (chain == null) {
            // 调用API的时候没有传自己的Chain，使用新的Chain
            ApiLogger.logInfo(
                TAG, "onInvokeApiASync " + request.getUri());
            if (channel == null) {
                callback.onResult(ApiResult.channelNotFound(request.getChannel(), request.getApiMethod()));
            } else {
                channel.invoke(request, PathChain.obtain(), callback);
            }
        } else {
            // 调用API的时候自己传了Chain
            if (channel == null) {
                // 没有找到自己
                callback.onResult(ApiResult.channelNotFound(request.getChannel(), request.getApiMethod()));
            } else {
                ApiLogger.logInfo(
                    TAG, "onInvokeApiASync with chain " + request.getUri());
                channel.invoke(request, chain, callback);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // init and start run on every bind, before the binder is returned to the client.
        ApiInitializer.init();
        ApiInitializer.start();
        return binder;
    }
}
