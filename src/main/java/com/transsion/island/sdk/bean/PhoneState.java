/*
 * Carries one call-state int between processes as a Parcelable, appending a version int only when
 * the installed service is new enough. writeToParcel asks PhoneStateVersionCache, creating its
 * shared instance on first use. That cache compares this class's own @Version data with
 * ConfigResult.installedVersion. equals, hashCode and toString look only at callState.
 */
package com.transsion.island.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.control.StringBuilderFactory;
import com.transsion.island.sdk.version.PhoneStateVersionCache;

import java.util.Objects;

public class PhoneState implements Parcelable {
    public static final Creator<PhoneState> CREATOR = new Creator<PhoneState>() {
        @Override
        public PhoneState createFromParcel(Parcel source) {
            return new PhoneState(source);
        }

        @Override
        public PhoneState[] newArray(int size) {
            return new PhoneState[size];
        }
    };

    @Version(name = "callState", minVersion = 200000000)
    @Keep
    private int callState;

    @Version(name = "version", minVersion = 200000009)
    @Keep
    private int version = 200010003;

    public PhoneState() {
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.callState);
        // Double-checked locking builds the shared cache once even when several threads write at
        // the same time. Because the field is volatile, the finished object is visible to the
        // unlocked first check.
        if (PhoneStateVersionCache.instance == null) {
            synchronized (PhoneStateVersionCache.class) {
                if (PhoneStateVersionCache.instance == null) {
                    PhoneStateVersionCache.instance = new PhoneStateVersionCache();
                }
            }
        }
        // With installedVersion at its initial 200000000, the "version" entry of 200000009 is
        // larger, so this is false and only callState is written.
        if (PhoneStateVersionCache.instance.isVersionSupported()) {
            dest.writeInt(this.version);
        }
    }

    /**
     * Reads two consecutive ints, callState first and then version.
     */
    public void readFromParcel(Parcel source) {
        this.callState = source.readInt();
        this.version = source.readInt();
    }

    public PhoneState(Parcel in) {
        this.readFromParcel(in);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhoneState that = (PhoneState) o;
        return callState == that.callState;
    }

    @Override
    public int hashCode() {
        return Objects.hash(callState);
    }

    @Override
    public String toString() {
        return StringBuilderFactory.newStringBuilder("PhoneState{")
                .append("callState=").append(callState)
                .append('}').toString();
    }
}
