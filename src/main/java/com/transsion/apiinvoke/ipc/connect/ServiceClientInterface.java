/*
 * Declares how a caller posts TransformData to a named service with an ApiCallback, and registers
 * or unregisters an IServiceClient on a service channel.
 */
package com.transsion.apiinvoke.ipc.connect;

import com.transsion.apiinvoke.invoke.TransformData;
import com.transsion.apiinvoke.invoke.api.ApiCallback;
import com.transsion.apiinvoke.ipc.IServiceClient;

public interface ServiceClientInterface {
    boolean postToService(String service, TransformData data, ApiCallback callback);

    boolean registerClient(String serviceChannel, IServiceClient client);

    void unRegisterClient(String serviceChannel, IServiceClient client);
}
