// Replaces the athena analytics SDK's event payload (not to be had): the parameters of one event.
package com.transsion.athena.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TrackData implements Parcelable {
    private final Bundle params;

    public TrackData(Bundle params) {
        this.params = params == null ? new Bundle() : new Bundle(params);
    }

    /** The parameters as a JSON object text, e.g. {"os_v":"15","type":2}. */
    public String toJson() {
        JSONObject json = new JSONObject();
        for (String key : params.keySet()) {
            try {
                json.put(key, JSONObject.wrap(params.get(key)));
            } catch (Exception ignored) {
                // a null key cannot be written
            }
        }
        return json.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(params);
    }

    public static final Creator<TrackData> CREATOR = new Creator<TrackData>() {
        @Override
        public TrackData createFromParcel(Parcel source) {
            return new TrackData(source.readBundle(TrackData.class.getClassLoader()));
        }

        @Override
        public TrackData[] newArray(int size) {
            return new TrackData[size];
        }
    };
}
