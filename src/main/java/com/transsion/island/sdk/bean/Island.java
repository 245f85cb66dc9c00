/*
 * Describes one island entry and passes it between processes as a Parcelable. It holds the id,
 * show and source types, timing values, start and end elements, an optional nested ExpandIsland,
 * battery and phone state, flags and dismiss intents. writeToParcel and readFromParcel share one
 * fixed field order. Nested beans are written with writeParcelable, so ExpandIsland applies its
 * own gate checks inside this parcel. The final two slots depend on IslandVersionGate: the writer
 * checks field names, and the reader checks the sender's version before reading
 * forceDismissPendingIntent. equals and hashCode cover the same fields and leave out createTime,
 * expiredTime and version.
 */
package com.transsion.island.sdk.bean;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.constants.IslandType;
import com.transsion.island.sdk.version.IslandVersionGate;

import java.util.Objects;

/**
 * A default-built Island fails checkTypeValidity until sourceType is set to a non-zero value.
 */
public class Island implements Parcelable {

    /************************ Fields that are required to be updated with version ***************************/
    @Keep
    @Version(minVersion = 200000000, name = "id")
    private int id = 0;

    /**
     * @deprecated Abandon this field and no longer use it.
     */
    @Keep
    @Version(minVersion = 200000000, name = "priority")
    @Deprecated
    private int priority = 1000;

    /**
     * The default -1 passes checkTypeValidity, which rejects showType only when it is exactly
     * -300.
     */
    @Keep
    @Version(minVersion = 200000000, name = "showType")
    private int showType = -1;

    /**
     * The default 0 is the one sourceType value that checkTypeValidity rejects, so callers must
     * set it.
     */
    @Keep
    @Version(minVersion = 200000000, name = "sourceType")
    private int sourceType = 0;

    @Keep
    @Version(minVersion = 200000000, name = "pkg")
    private String pkg;

    /**
     * createTime and expiredTime travel in the parcel but are ignored by equals and hashCode.
     */
    @Keep
    @Version(minVersion = 200000000, name = "createTime")
    private long createTime = 0;

    @Keep
    @Version(minVersion = 200000000, name = "expiredTime")
    private long expiredTime = 0;

    @Keep
    @Version(minVersion = 200000000, name = "startActionTime")
    private long startActionTime = 0;

    @Keep
    @Version(minVersion = 200000000, name = "timeState")
    private int timeState = 0;

    @Keep
    @Version(minVersion = 200000000, name = "startElement")
    private Element startElement;

    @Keep
    @Version(minVersion = 200000000, name = "endElement")
    private Element endElement;

    /**
     * Nested bean whose bytes are produced by ExpandIsland.writeToParcel inside this parcel,
     * including its version-gated trailing fields.
     */
    @Keep
    @Version(minVersion = 200000000, name = "expandIsland")
    private ExpandIsland expandIsland;

    @Keep
    @Version(minVersion = 200000000, name = "batteryStatus")
    private BatteryStatus batteryStatus;

    @Keep
    @Version(minVersion = 200000000, name = "longClickPendingIntent")
    private PendingIntent longClickPendingIntent;

    /**
     * Bit field that toString prints in binary; setFlags overwrites it whole.
     */
    @Keep
    @Version(minVersion = 200000000, name = "flags")
    private int flags = 0;

    @Keep
    @Version(minVersion = 200000000, name = "phoneState")
    private PhoneState phoneState;

    @Keep
    @Version(minVersion = 200000000, name = "dismissPendingIntent")
    private PendingIntent dismissPendingIntent;

    @Keep
    @Version(minVersion = 200000009, name = "version")
    private int version = 200010003;

    /**
     * Has a higher minVersion than the other fields here. It is the last slot of the parcel and is
     * exchanged only when the gate allows.
     */
    @Keep
    @Version(minVersion = 200010000, name = "forceDismissPendingIntent")
    private PendingIntent forceDismissPendingIntent;

    public Island() {
    }

    public Island(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<Island> CREATOR = new Creator<Island>() {
        @Override
        public Island createFromParcel(Parcel in) {
            return new Island(in);
        }

        @Override
        public Island[] newArray(int size) {
            return new Island[size];
        }
    };

    /**
     * Returns true if both the show type and the source type hold valid values, otherwise false.
     */
    public boolean checkTypeValidity() {
        // Example: with the defaults, showType -1 passes and sourceType 0 fails, so the result is
        // false; after setSourceType(2) the result is true.
        return showType != -300
                && sourceType != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // priority is still written although getPriority returns 0, which keeps the layout in step
        // with readFromParcel, since that method reads the slot back into the field.
        dest.writeInt(priority);
        dest.writeInt(showType);
        dest.writeInt(sourceType);
        // timeState is written before pkg, out of declaration order. readFromParcel follows the
        // same order, so the two methods must change together.
        dest.writeInt(timeState);

        dest.writeString(pkg);
        dest.writeLong(createTime);
        dest.writeLong(expiredTime);
        dest.writeLong(startActionTime);

        dest.writeParcelable(startElement, flags);
        dest.writeParcelable(endElement, flags);
        // For a null nested bean, writeParcelable writes a null marker that readParcelable turns
        // back into null.
        dest.writeParcelable(expandIsland, flags);
        dest.writeParcelable(batteryStatus, flags);

        dest.writeParcelable(longClickPendingIntent, flags);
        // this.flags is the island's bit field; the flags parameter is only passed through to the
        // nested writes.
        dest.writeInt(this.flags);
        dest.writeParcelable(phoneState, flags);
        dest.writeParcelable(dismissPendingIntent, flags);

        // lazily create the shared version gate
        if (IslandVersionGate.instance == null) {
            synchronized (IslandVersionGate.class) {
                // The repeated null check under the lock keeps a waiting thread from replacing a
                // gate another thread has just created.
                if (IslandVersionGate.instance == null) {
                    IslandVersionGate.instance = new IslandVersionGate();
                }
            }
        }
        // Left out when the gate reports that the installed side lacks the version field, so the
        // parcel ends here.
        if (IslandVersionGate.instance.isInstalledFieldSupported("version")) {
            dest.writeInt(version);
        }
        if (IslandVersionGate.instance == null) {
            synchronized (IslandVersionGate.class) {
                if (IslandVersionGate.instance == null) {
                    IslandVersionGate.instance = new IslandVersionGate();
                }
            }
        }
        // Written only after version, because the reader needs the version to decide whether to
        // read this slot.
        if (IslandVersionGate.instance.isInstalledFieldSupported("forceDismissPendingIntent")) {
            dest.writeParcelable(forceDismissPendingIntent, flags);
        }
    }

    public void readFromParcel(Parcel in) {
        id = in.readInt();
        priority = in.readInt();
        showType = in.readInt();
        sourceType = in.readInt();
        timeState = in.readInt();

        pkg = in.readString();
        createTime = in.readLong();
        expiredTime = in.readLong();
        startActionTime = in.readLong();

        startElement = in.readParcelable(Element.class.getClassLoader());
        endElement = in.readParcelable(Element.class.getClassLoader());
        // Reading the nested ExpandIsland runs its own readFromParcel, which consumes its optional
        // mediaStatus before the remaining Island fields are read.
        expandIsland = in.readParcelable(ExpandIsland.class.getClassLoader());
        batteryStatus = in.readParcelable(BatteryStatus.class.getClassLoader());
        longClickPendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
        flags = in.readInt();
        phoneState = in.readParcelable(PhoneState.class.getClassLoader());
        dismissPendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());

        // Always read; it holds the sender's version and feeds the gate check below.
        version = in.readInt();

        // lazily create the shared version gate
        if (IslandVersionGate.instance == null) {
            synchronized (IslandVersionGate.class) {
                if (IslandVersionGate.instance == null) {
                    IslandVersionGate.instance = new IslandVersionGate();
                }
            }
        }
        // If the sender's version is not supported, forceDismissPendingIntent is not read and
        // keeps its prior value, which is null on a fresh object.
        if (IslandVersionGate.instance.isRemoteVersionSupported(version)) {
            forceDismissPendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
        }
    }

    @NonNull
    @Override
    public String toString() {
        // sourceType is shown through IslandType.getSourceType, the same text getDesc returns,
        // rather than as the raw int.
        return "Island{" +
                "id=" + id +
                ", priority=" + priority +
                ", showType=" + showType +
                ", sourceType= " + IslandType.getSourceType(sourceType) +
                ", pkg='" + pkg + '\'' +
                ", createTime=" + createTime +
                ", expiredTime=" + expiredTime +
                ", startActionTime=" + startActionTime +
                ", timeState=" + timeState +
                ", startElement=" + startElement +
                ", endElement=" + endElement +
                ", expandIsland=" + expandIsland +
                ", batteryStatus=" + batteryStatus +
                ", flags=" + Integer.toBinaryString(flags) +
                ", hasLongClickPendingIntent=" + (longClickPendingIntent != null) +
                ", phoneState=" + phoneState +
                ", hasDismissPendingIntent=" + (dismissPendingIntent != null) +
                ", hasForceDismissPendingIntent=" + (forceDismissPendingIntent != null) +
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
        Island other = (Island) obj;

        // other.getFlags() returns the same field as other.flags. createTime, expiredTime and
        // version are not compared.
        return this.id == other.id &&
                this.priority == other.priority &&
                this.showType == other.showType &&
                this.sourceType == other.sourceType &&
                this.startActionTime == other.startActionTime &&
                this.timeState == other.timeState &&
                Objects.equals(pkg, other.pkg) &&
                Objects.equals(startElement, other.startElement) &&
                Objects.equals(endElement, other.endElement) &&
                Objects.equals(expandIsland, other.expandIsland) &&
                Objects.equals(batteryStatus, other.batteryStatus) &&
                Objects.equals(longClickPendingIntent, other.longClickPendingIntent) &&
                this.flags == other.getFlags() &&
                Objects.equals(phoneState, other.phoneState) &&
                Objects.equals(dismissPendingIntent, other.dismissPendingIntent) &&
                Objects.equals(forceDismissPendingIntent, other.forceDismissPendingIntent);
    }

    @Override
    public int hashCode() {
        // Hashes the same sixteen fields that equals compares, so equal islands share a hash.
        return Objects.hash(id, priority, showType, sourceType, pkg, timeState, startActionTime, startElement, endElement, expandIsland, batteryStatus, longClickPendingIntent, flags, phoneState, dismissPendingIntent,forceDismissPendingIntent);
    }

    /**
     * @deprecated The priority of the island has been abandoned, always return 0.
     */
    @Deprecated
    public int getPriority() {
        // Returns 0 whatever priority holds. The field still takes part in parceling, equals and
        // hashCode, so two islands that differ only by priority are unequal even though both
        // report 0.
        return 0;
    }

    public int getShowType() {
        return showType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getDesc() {
        return IslandType.getSourceType(sourceType);
    }

    public String getPkg() {
        return pkg;
    }

    public Element getStartElement() {
        return startElement;
    }

    public Element getEndElement() {
        return endElement;
    }

    public ExpandIsland getExpandIsland() {
        return expandIsland;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getStartActionTime() {
        return startActionTime;
    }

    public int getTimeState() {
        return timeState;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    /**
     * @deprecated The priority of the island is no longer used.
     */
    @Deprecated
    public void setPriority(int priority) {
        // Changes the field that is parceled and compared, even though getPriority ignores it.
        this.priority = priority;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public void setStartElement(Element startElement) {
        this.startElement = startElement;
    }

    public void setEndElement(Element endElement) {
        this.endElement = endElement;
    }

    public void setExpandIsland(ExpandIsland expandIsland) {
        this.expandIsland = expandIsland;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setStartActionTime(long startActionTime) {
        this.startActionTime = startActionTime;
    }

    public void setTimeState(int timeState) {
        this.timeState = timeState;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public PendingIntent getLongClickPendingIntent() {
        return longClickPendingIntent;
    }

    public void setLongClickPendingIntent(PendingIntent longClickPendingIntent) {
        this.longClickPendingIntent = longClickPendingIntent;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public PhoneState getPhoneState() {
        return phoneState;
    }

    public void setPhoneState(PhoneState phoneState) {
        this.phoneState = phoneState;
    }

    public PendingIntent getDismissPendingIntent() {
        return dismissPendingIntent;
    }

    public void setDismissPendingIntent(PendingIntent dismissPendingIntent) {
        this.dismissPendingIntent = dismissPendingIntent;
    }

    public PendingIntent getForceDismissPendingIntent() {
        return forceDismissPendingIntent;
    }

    /**
     * A value set here reaches the receiver only if writeToParcel's gate reports support for the
     * forceDismissPendingIntent field.
     */
    public void setForceDismissPendingIntent(PendingIntent forceDismissPendingIntent) {
        this.forceDismissPendingIntent = forceDismissPendingIntent;
    }
}
