/*
 * Serves the remote side of API publishing. It implements the APIPublisher binder methods and
 * routes each incoming call to the SubscribeManager for the publisher's host. Published data
 * arrives in a parcel, is unwrapped into publisher, invoke chain and payload, and is handed to
 * that host's manager. Subscription counts come in the other way through the state-change
 * observer, and local subscription info is reported as one JSON string per host.
 */
package com.transsion.apiinvoke.ipc;

import android.os.RemoteException;

import com.transsion.apiinvoke.invoke.InvokeChain;
import com.transsion.apiinvoke.invoke.api.ApiPublisher;
import com.transsion.apiinvoke.subscribe.PublishData;
import com.transsion.apiinvoke.subscribe.Publisher;
import com.transsion.apiinvoke.subscribe.SubscribeHostInfo;
import com.transsion.apiinvoke.subscribe.SubscribeManager;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteApiPublisherStub extends APIPublisher.Stub implements ApiPublisher {
    /**
     * Binder callback handed out by getSubscribeStateChangeObserver. When a peer reports a new
     * subscriber count for a publisher, the count is forwarded to the manager for that publisher's
     * host.
     */
    protected final SubscribeStateChangeObserver mStateChangeObserver = new com.transsion.apiinvoke.ipc.SubscribeStateChangeObserver.Stub() {
        public void onSubscribeChange(ParcelPublisher publisher, int subCount) {
            Publisher pub = publisher.getPublisher();
            SubscribeManager.getInstance(pub.host).onSubscribeCountChange(pub, subCount);
        }
    };

    public String getServiceVersion() throws RemoteException {
        return "1.5.141";
    }

    /**
     * Builds {"host":..., "typeCounts":[{"type":...,"subscribeCount":...}]}. On a JSONException
     * the stack trace is printed and the partly filled object is still returned.
     */
    protected String parseSubscribeHostInfo(SubscribeHostInfo info) {
        JSONObject hostInfoJson = new JSONObject();
        try {
            hostInfoJson.put("host", info.getHost().toString());
            List<SubscribeHostInfo.SubscribeTypeCount> typeCounts = info.getSubscribeTypes();
            JSONArray jsonArray = new JSONArray();
            for (SubscribeHostInfo.SubscribeTypeCount tc : typeCounts) {
                JSONObject jo = new JSONObject();
                jo.put("type", tc.type);
                jo.put("subscribeCount", tc.subscribeCount);
                jsonArray.put(jo);
            }
            hostInfoJson.put("typeCounts", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hostInfoJson.toString();
    }

    public String[] getLocalSubscribeTypes() {
        List<SubscribeHostInfo> subscribeHostInfos = SubscribeManager.getAllSubscribeHostInfo();
        // Holds one JSON string per host info, in the order SubscribeManager returns them.
        String[] subscribeHostInfoList = new String[subscribeHostInfos.size()];
        for (int i = 0; i < subscribeHostInfos.size(); i++) {
            subscribeHostInfoList[i] = parseSubscribeHostInfo(subscribeHostInfos.get(i));
        }
        return subscribeHostInfoList;
    }

    public int findLocalSubscribeTypeCount(String host, String processKey, String type) throws RemoteException {
        int result = 0;
        // Returns 0 when no manager exists for the host and process key, and also when counting
        // throws.
        SubscribeManager manager = SubscribeManager.getInstance(host, processKey);
        if (manager == null) {
            return 0;
        }
        try {
            result = manager.countLocalSubscribe(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void onPublishData(ParcelPublishData publishData) {
        // The caller gave no chain, so a fresh InvokeChain is obtained and wrapped, and
        // publishData always receives one.
        onPublishDataWithChain(publishData, new ParcelInvokeChain(InvokeChain.obtain()));
    }

    public void onPublishDataWithChain(ParcelPublishData publishData, ParcelInvokeChain chain) {
        // A null parcel is ignored. Exceptions from unwrapping or delivery are printed and
        // swallowed, so they do not reach the binder caller.
        if (publishData != null) {
            try {
                PublishData pData = publishData.getPublishData();
                publishData(pData.getPublisher(), chain.invokeChain(), pData.getData());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void publishData(Publisher process, InvokeChain chain, Serializable data) {
        try {
            SubscribeManager.getInstance(process.host).publishData(process, chain, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SubscribeStateChangeObserver getSubscribeStateChangeObserver() {
        return this.mStateChangeObserver;
    }
}
