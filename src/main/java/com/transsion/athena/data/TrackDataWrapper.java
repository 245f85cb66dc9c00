/*
 * Bundles an event name, a TrackData payload and a timestamp into one Parcelable so they travel
 * together. writeToParcel and the Parcel constructor, reached through CREATOR, must keep the same
 * field order (string, parcelable, long), or reading back mixes up the values.
 */
package com.transsion.athena.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackDataWrapper implements Parcelable {

    private String eventName;
    private TrackData data;
    private long timestamp;

    public TrackDataWrapper(String eventName, TrackData data, long timestamp) {
        this.eventName = eventName;
        this.data = data;
        this.timestamp = timestamp;
    }

    public String getEventName() {
        // A null name is returned as an empty string, but the field keeps null and writeToParcel
        // writes the raw value.
        return eventName == null ? "" : eventName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public TrackData getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.eventName);
        dest.writeParcelable(this.data, flags);
        dest.writeLong(this.timestamp);
    }

    protected TrackDataWrapper(Parcel in) {
        this.eventName = in.readString();
        // TrackData's class loader is passed so the nested parcelable's class can be resolved
        // while unmarshalling.
        this.data = in.readParcelable(TrackData.class.getClassLoader());
        this.timestamp = in.readLong();
    }

    public static final Parcelable.Creator<TrackDataWrapper> CREATOR = new Parcelable.Creator<TrackDataWrapper>() {
        @Override
        public TrackDataWrapper createFromParcel(Parcel source) {
            return new TrackDataWrapper(source);
        }

        @Override
        public TrackDataWrapper[] newArray(int size) {
            return new TrackDataWrapper[size];
        }
    };
}
