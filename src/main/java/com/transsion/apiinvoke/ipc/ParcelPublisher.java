/*
 * Moves a Publisher across a Binder with a version marker, so a parcel in an older layout can
 * still be read. The writer always emits the string "version:1" followed by the serialized
 * Publisher. The reader checks the first string for a colon to tell this format from a layout
 * where two host strings and a matcher string are written instead.
 */
package com.transsion.apiinvoke.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.transsion.apiinvoke.subscribe.Publisher;

public class ParcelPublisher implements Parcelable {

    /**
     * Version parsed from the marker; it stays 0 when the parcel uses the layout without a colon.
     */
    public int version = 0;
    private Publisher config;

    public ParcelPublisher(Publisher config) {
        this.config = config;
    }

    public Publisher getPublisher() {
        return config;
    }

    protected ParcelPublisher(Parcel in) {
        config = new Publisher();
        // Example: "version:1" splits into "version" and "1", so version becomes 1 and the
        // Publisher is then read by Java serialization.
        String flagVersion = in.readString();
        if (flagVersion.contains(":")) {
            version = Integer.parseInt(flagVersion.split(":")[1]);
            config = (Publisher) in.readSerializable();
        } else { // 两者服务端版本不一致时的处理
            // In this layout the first string is already the first Host value, so it is paired
            // with the next string, and a third string becomes the matcher.
            config.host = new Publisher.Host(flagVersion, in.readString());
            config.matcher = in.readString();
        }
    }

    public static final Creator<ParcelPublisher> CREATOR = new Creator<ParcelPublisher>() {

        @Override
        public ParcelPublisher createFromParcel(Parcel in) {
            return new ParcelPublisher(in);
        }

        @Override
        public ParcelPublisher[] newArray(int size) {
            return new ParcelPublisher[size];
        }
    };


    @Override
    public int describeContents() {
        return 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString("version:1");
        out.writeSerializable(config);
    }
}
