/*
 * Holds media playback state and carries it across process boundaries as a Parcelable. It stores
 * three ints (start time, progress, duration), three Element slots and a PendingIntent.
 * writeToParcel and the Parcel constructor are a pair that must keep the same field order, and
 * CREATOR is the entry point the platform calls to rebuild instances. equals, hashCode and the
 * parcel all cover the same seven fields. The version field takes part in none of them and has no
 * getter or setter here.
 */
package com.transsion.island.sdk.bean;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.control.StringBuilderFactory;

import java.util.Objects;

public class MediaStatus implements Parcelable {
    /**
     * Rebuilds each instance through the Parcel constructor below; newArray only allocates an
     * empty array of the requested size.
     */
    public static final Creator<MediaStatus> CREATOR = new Creator<MediaStatus>() {
        @Override
        public MediaStatus createFromParcel(Parcel source) {
            return new MediaStatus(source);
        }

        @Override
        public MediaStatus[] newArray(int size) {
            return new MediaStatus[size];
        }
    };

    @Version(name = "version", minVersion = 200010000)
    @Keep
    private int version = 200010003;

    @Version(name = "startTime", minVersion = 200010000)
    @Keep
    private int startTime;

    @Version(name = "process", minVersion = 200010000)
    @Keep
    private int process;

    @Version(name = "duration", minVersion = 200010000)
    @Keep
    private int duration;

    @Version(name = "preElement", minVersion = 200010000)
    @Keep
    private Element preElement;

    @Version(name = "playElement", minVersion = 200010000)
    @Keep
    private Element playElement;

    @Version(name = "nextElement", minVersion = 200010000)
    @Keep
    private Element nextElement;

    @Version(name = "progressPendingIntent", minVersion = 200010000)
    @Keep
    private PendingIntent progressPendingIntent;

    /**
     * Leaves every int at 0 and every reference at null until the setters run.
     */
    public MediaStatus() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaStatus status = (MediaStatus) o;
        // The Element and PendingIntent slots go through Objects.equals, so two null slots count
        // as equal; version is not compared.
        return startTime == status.startTime
                && process == status.process
                && duration == status.duration
                && Objects.equals(preElement, status.preElement)
                && Objects.equals(playElement, status.playElement)
                && Objects.equals(nextElement, status.nextElement)
                && Objects.equals(progressPendingIntent, status.progressPendingIntent);
    }

    public int getStartTime() {
        return startTime;
    }

    public int getProcess() {
        return process;
    }

    public int getDuration() {
        return duration;
    }

    public Element getPreElement() {
        return preElement;
    }

    public Element getPlayElement() {
        return playElement;
    }

    public Element getNextElement() {
        return nextElement;
    }

    public PendingIntent getProgressPendingIntent() {
        return progressPendingIntent;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the seven fields that equals compares, so equal objects always produce
        // equal hashes.
        return Objects.hash(startTime, process, duration, preElement, playElement, nextElement, progressPendingIntent);
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPreElement(Element preElement) {
        this.preElement = preElement;
    }

    public void setPlayElement(Element playElement) {
        this.playElement = playElement;
    }

    public void setNextElement(Element nextElement) {
        this.nextElement = nextElement;
    }

    public void setProgressPendingIntent(PendingIntent progressPendingIntent) {
        this.progressPendingIntent = progressPendingIntent;
    }

    @Override
    public String toString() {
        return StringBuilderFactory.newStringBuilder("MediaStatus{, startTime=").append(startTime)
                .append(", process=").append(process)
                .append(", duration=").append(duration)
                .append(", preElement=").append(preElement)
                .append(", playElement=").append(playElement)
                .append(", nextElement=").append(nextElement)
                .append(", processPendingIntent=").append(progressPendingIntent)
                .append('}').toString();
    }

    /**
     * Writes three ints and then four parcelables. The Parcel constructor reads them back in this
     * exact order, so adding or moving a field means changing both places together. A null
     * reference is written as null and comes back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.startTime);
        dest.writeInt(this.process);
        dest.writeInt(this.duration);
        dest.writeParcelable(this.preElement, flags);
        dest.writeParcelable(this.playElement, flags);
        dest.writeParcelable(this.nextElement, flags);
        dest.writeParcelable(this.progressPendingIntent, flags);
    }

    public MediaStatus(Parcel in) {
        this.startTime = in.readInt();
        this.process = in.readInt();
        this.duration = in.readInt();
        // Each Element is read with Element's class loader so the receiving side can resolve the
        // class; the PendingIntent uses its own class loader.
        this.preElement = in.readParcelable(Element.class.getClassLoader());
        this.playElement = in.readParcelable(Element.class.getClassLoader());
        this.nextElement = in.readParcelable(Element.class.getClassLoader());
        this.progressPendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    }
}
