/*
 * Carries a face unlock state code and a PendingIntent between processes as a Parcelable. The
 * state and the intent are always written, and a version int is appended only when
 * FaceUnlockVersionGate reports support. readFromParcel reads all three in that order. equals and
 * hashCode use only state and pendingIntent.
 */
package com.transsion.island.sdk.bean;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.version.FaceUnlockVersionGate;

import java.util.Objects;

/**
 * Bean class for the face unlock state.
 */
public class FaceUnlockState implements Parcelable {

    /************************ Fields that are required to be updated with version ***************************/
    @Keep
    @Version(minVersion = 200000000, name = "state")
    private int state;

    @Keep
    @Version(minVersion = 200000000, name = "pendingIntent")
    private PendingIntent pendingIntent;

    /**
     * readFromParcel overwrites this default with the int found after the PendingIntent. It is
     * kept out of equals, hashCode and toString.
     */
    @Keep
    @Version(minVersion = 200000009, name = "version")
    private int version = 200010003;

    public FaceUnlockState() {

    }

    public FaceUnlockState(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<FaceUnlockState> CREATOR = new Creator<FaceUnlockState>() {
        @Override
        public FaceUnlockState createFromParcel(Parcel in) {
            return new FaceUnlockState(in);
        }

        @Override
        public FaceUnlockState[] newArray(int size) {
            return new FaceUnlockState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // State first, then PendingIntent; readFromParcel depends on this exact order.
        dest.writeInt(state);
        dest.writeParcelable(pendingIntent, flags);

        // lazily create the shared version gate
        if (FaceUnlockVersionGate.instance == null) {
            synchronized (FaceUnlockVersionGate.class) {
                // The check is repeated under the lock so that a thread which waited keeps the
                // gate another thread has just created.
                if (FaceUnlockVersionGate.instance == null) {
                    FaceUnlockVersionGate.instance = new FaceUnlockVersionGate();
                }
            }
        }
        // Unlike the other beans, this gate is asked with no field name or version argument. A
        // false answer ends the parcel right after the PendingIntent.
        if (FaceUnlockVersionGate.instance.isVersionSupported()) {
            dest.writeInt(version);
        }
    }

    public void readFromParcel(Parcel in) {
        state = in.readInt();
        pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
        // This read does not consult the gate, so the reader expects the sender to have included
        // the version int.
        version = in.readInt();
    }

    @NonNull
    @Override
    public String toString() {
        return "Action{" +
                "state=" + state +
                ", hasPendingIntent=" + (pendingIntent != null) +
                '}';
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FaceUnlockState other = (FaceUnlockState) obj;

        // version is not compared, so two states that differ only in version are equal.
        return this.state == other.state &&
                Objects.equals(pendingIntent, other.pendingIntent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, pendingIntent);
    }

    public int getState() {
        return state;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }
}
