/*
 * Wraps the static AthenaSdk calls behind instance methods. The constructor initialises the SDK
 * with the app id and logging flag and keeps the numeric id, which trackEvent later uses to look
 * up the SDK instance. disable and setEnabled catch and log any exception from the SDK, while the
 * debug and log setters pass their flag straight through.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athena.data.TrackData;

import athena.AthenaSdk;

class AthenaImpl {
    private int instanceId;
    private static final String tag = "a";

    AthenaImpl(int athenaAppId) {
        instanceId = athenaAppId;
    }

    public AthenaImpl(Context context, String appId, boolean log, int athenaAppId) {
        this(athenaAppId);
        Log.d(tag, "AthenaImpl: " + ("start"));
        AthenaSdk.init(context, appId, athenaAppId, false, log);
    }

    public void disable() {
        try {
            AthenaSdk.setEnabled(false);
        } catch (Exception e) {
            Log.e(tag, "set Athena enable failed : " + e);
        }
    }

    public void setDebugMode(boolean enabled) {
        AthenaSdk.setDebugMode(enabled);
    }
    public void setEnabled(boolean enabled) {
        try {
            AthenaSdk.setEnabled(enabled);
        } catch (Exception e) {
            Log.e(tag, "set Athena enable failed : " + e);
        }
    }

    public void setLogEnabled(boolean enabled) {
        AthenaSdk.setLogEnabled(enabled);
    }

    public void trackEvent(String eventName, Bundle params, long currentTimeMillis) {
        AthenaSdk instance = AthenaSdk.getInstance(instanceId);
        // Events are dropped silently when no SDK instance exists for the stored id.
        if (instance != null){
            TrackData trackData = new TrackData(params);
            instance.track(eventName,trackData,currentTimeMillis);
        }
    }
}
