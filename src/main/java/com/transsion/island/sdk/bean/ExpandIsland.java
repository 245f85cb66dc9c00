/*
 * Holds the content of an expanded island card (title, package, description, icon and big image
 * elements, two action elements, flags, three PendingIntents and an optional MediaStatus) and
 * carries it between processes as a Parcelable. writeToParcel and readFromParcel walk the fields
 * in one shared order, and both the Parcel constructor and CREATOR go through readFromParcel. The
 * last two slots are conditional. The writer asks the shared ExpandIslandVersionGate, by field
 * name, whether version and mediaStatus are supported. The reader uses the version it has just
 * read to decide whether a MediaStatus follows. equals and hashCode cover every content field but
 * leave version out.
 */
package com.transsion.island.sdk.bean;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.version.ExpandIslandVersionGate;

import java.util.Objects;

/**
 * Bean class for the big island
 */
public class ExpandIsland implements Parcelable {

    /************************ Fields that are required to be updated with version ***************************/
    //region
    @Keep
    @Version(minVersion = 200000000, name = "icon")
    private Element icon;

    @Keep
    @Version(minVersion = 200000000, name = "bigImage")
    private Element bigImage;

    @Keep
    @Version(minVersion = 200000000, name = "title")
    private String title; // 标题

    @Keep
    @Version(minVersion = 200000000, name = "pkg")
    private String pkg;

    @Keep
    @Version(minVersion = 200000000, name = "describe")
    private String describe; // 描述
    //endregion

    @Keep
    @Version(minVersion = 200000000, name = "action1")
    private Element action1; // 操作按钮1

    @Keep
    @Version(minVersion = 200000000, name = "action2")
    private Element action2; // 操作按钮2

    @Keep
    @Version(minVersion = 200000000, name = "normalDismissPendingIntent")
    private PendingIntent normalDismissPendingIntent;

    @Keep
    @Version(minVersion = 200000000, name = "forceDismissPendingIntent")
    private PendingIntent forceDismissPendingIntent;

    /**
     * Bit field that toString prints in binary (for example 5 prints as 101); setFlags replaces
     * the whole value, including this default.
     */
    @Keep
    @Version(minVersion = 200000000, name = "flags")
    private int flags = 140;

    @Keep
    @Version(minVersion = 200000000, name = "clickExpandCardPendingIntent")
    private PendingIntent clickExpandCardPendingIntent;

    /**
     * Has a higher minVersion than the other content fields. It is always the final slot of the
     * parcel and is sent and received only when the version gate agrees.
     */
    @Keep
    @Version(minVersion = 200010000, name = "mediaStatus")
    private MediaStatus mediaStatus;

    /**
     * Travels in the parcel so the reader can decide whether mediaStatus follows. readFromParcel
     * replaces this default with the sender's value, and equals and hashCode ignore it.
     */
    @Keep
    @Version(minVersion = 200000009, name = "version")
    private int version = 200010003;

    public ExpandIsland() {
    }

    /**
     * The parcel must be positioned at data written by writeToParcel, because every field is read
     * by position, not by name.
     */
    public ExpandIsland(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android uses this to rebuild instances, for example when Island reads its nested
     * expandIsland through readParcelable.
     */
    public static final Creator<ExpandIsland> CREATOR = new Creator<ExpandIsland>() {
        @Override
        public ExpandIsland createFromParcel(Parcel in) {
            return new ExpandIsland(in);
        }

        @Override
        public ExpandIsland[] newArray(int size) {
            return new ExpandIsland[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: readFromParcel reads the same sequence, so inserting,
        // removing or reordering a write shifts every later field for the reader.
        dest.writeParcelable(icon, flags);
        dest.writeParcelable(bigImage, flags);

        dest.writeString(title);
        dest.writeString(pkg);
        dest.writeString(describe);

        dest.writeParcelable(action1, flags);
        dest.writeParcelable(action2, flags);
        // writeParcelable accepts null elements and PendingIntents, and the matching
        // readParcelable then returns null.
        dest.writeParcelable(normalDismissPendingIntent, flags);
        dest.writeParcelable(forceDismissPendingIntent, flags);
        // this.flags is the card's bit field; the bare flags parameter is the Parcelable write
        // flag that is only passed on to the nested writeParcelable calls.
        dest.writeInt(this.flags);
        dest.writeParcelable(clickExpandCardPendingIntent, flags);

        // lazily create the shared version gate
        if (ExpandIslandVersionGate.instance == null) {
            synchronized (ExpandIslandVersionGate.class) {
                // The second null check under the lock stops a thread that waited for the lock
                // from replacing a gate that another thread has just created.
                if (ExpandIslandVersionGate.instance == null) {
                    ExpandIslandVersionGate.instance = new ExpandIslandVersionGate();
                }
            }
        }
        // The gate decides by field name whether the receiving side understands version. If it
        // does not, the int is left out and the parcel ends earlier.
        if (ExpandIslandVersionGate.instance.isInstalledFieldSupported("version")) {
            dest.writeInt(version);
        }
        if (ExpandIslandVersionGate.instance == null) {
            synchronized (ExpandIslandVersionGate.class) {
                if (ExpandIslandVersionGate.instance == null) {
                    ExpandIslandVersionGate.instance = new ExpandIslandVersionGate();
                }
            }
        }
        // mediaStatus is appended only after version, to match the reader, which needs the version
        // first to know whether to expect it.
        if (ExpandIslandVersionGate.instance.isInstalledFieldSupported("mediaStatus")) {
            dest.writeParcelable(mediaStatus, flags);
        }
    }

    @NonNull
    @Override
    public String toString() {
        // PendingIntents appear only as has… booleans, and flags is rendered as a binary string.
        return "ExpandIsland{" +
                "icon=" + icon +
                ", bigImage=" + bigImage +
                ", title='" + title + '\'' +
                ", pkg='" + pkg + '\'' +
                ", describe='" + describe + '\'' +
                ", action1=" + action1 +
                ", action2=" + action2 +
                ", flags=" + Integer.toBinaryString(flags) +
                ", hasNormalPendingIntent=" + (normalDismissPendingIntent!=null) +
                ", hasForcePendingIntent=" + (forceDismissPendingIntent!=null) +
                ", hasClickExpandCardPendingIntent=" + (clickExpandCardPendingIntent!=null) +
                ", mediaStatus=" + mediaStatus +
                '}';
    }

    public void readFromParcel(Parcel in) {
        // Each read passes the class loader of the expected type so that readParcelable can
        // resolve that class while unmarshalling.
        icon = in.readParcelable(Element.class.getClassLoader());
        bigImage = in.readParcelable(Element.class.getClassLoader());

        title = in.readString();
        pkg = in.readString();
        describe = in.readString();

        action1 = in.readParcelable(Element.class.getClassLoader());
        action2 = in.readParcelable(Element.class.getClassLoader());
        normalDismissPendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
        forceDismissPendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
        flags = in.readInt();

        clickExpandCardPendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
        // An int is expected here; after this line the field holds the sender's version rather
        // than this class's default.
        version = in.readInt();

        // lazily create the shared version gate
        if (ExpandIslandVersionGate.instance == null) {
            synchronized (ExpandIslandVersionGate.class) {
                if (ExpandIslandVersionGate.instance == null) {
                    ExpandIslandVersionGate.instance = new ExpandIslandVersionGate();
                }
            }
        }
        // Unlike the writer, which checks field names, the reader asks the gate about the sender's
        // version. When that version is not supported, mediaStatus keeps its previous value, which
        // is null on a fresh instance.
        if (ExpandIslandVersionGate.instance.isRemoteVersionSupported(version)) {
            mediaStatus = in.readParcelable(MediaStatus.class.getClassLoader());
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ExpandIsland other = (ExpandIsland) obj;

        // Objects.equals treats null on both sides as equal. version is not compared, so objects
        // from senders of different versions can still be equal.
        return Objects.equals(icon, other.icon) &&
                Objects.equals(bigImage, other.bigImage) &&
                Objects.equals(title, other.title) &&
                Objects.equals(describe, other.describe) &&
                Objects.equals(action1, other.action1) &&
                Objects.equals(action2, other.action2) &&
                Objects.equals(pkg, other.pkg) &&
                this.flags == other.flags &&
                Objects.equals(normalDismissPendingIntent, other.normalDismissPendingIntent) &&
                Objects.equals(forceDismissPendingIntent, other.forceDismissPendingIntent) &&
                Objects.equals(clickExpandCardPendingIntent, other.clickExpandCardPendingIntent) &&
                Objects.equals(mediaStatus, other.mediaStatus);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects get the same hash.
        return Objects.hash(icon, bigImage, title, describe, action1, action2, pkg, normalDismissPendingIntent, forceDismissPendingIntent, flags, clickExpandCardPendingIntent, mediaStatus);
    }

    public Element getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getPkg() {
        return pkg;
    }

    public String getDescribe() {
        return describe;
    }

    public Element getAction1() {
        return action1;
    }

    public void setAction1(Element action1) {
        this.action1 = action1;
    }

    public Element getAction2() {
        return action2;
    }

    public void setAction2(Element action2) {
        this.action2 = action2;
    }

    public PendingIntent getNormalDismissPendingIntent() {
        return normalDismissPendingIntent;
    }

    public PendingIntent getForceDismissPendingIntent() {
        return forceDismissPendingIntent;
    }

    public PendingIntent getClickExpandCardPendingIntent() {
        return clickExpandCardPendingIntent;
    }

    public void setIcon(Element icon) {
        this.icon = icon;
    }

    public void setBigImage(Element bigImage) {
        this.bigImage = bigImage;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public void setNormalDismissPendingIntent(PendingIntent normalDismissPendingIntent) {
        this.normalDismissPendingIntent = normalDismissPendingIntent;
    }

    public void setForceDismissPendingIntent(PendingIntent forceDismissPendingIntent) {
        this.forceDismissPendingIntent = forceDismissPendingIntent;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public void setClickExpandCardPendingIntent(PendingIntent clickExpandCardPendingIntent) {
        this.clickExpandCardPendingIntent = clickExpandCardPendingIntent;
    }

    public Element getBigImage() {
        return bigImage;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    /**
     * No check is made here: a value set this way reaches the receiver only if writeToParcel's
     * gate check allows the mediaStatus field.
     */
    public void setMediaStatus(MediaStatus mediaStatus) {
        this.mediaStatus = mediaStatus;
    }
}
