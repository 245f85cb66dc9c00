/*
 * Carries a battery snapshot of a level, a charge level type string, five charging-state flags and
 * two Element icons, and serialises it through a Parcel, with CREATOR delegating to
 * readFromParcel. writeToParcel emits the fields in declaration order, encodes each flag as one
 * byte and writes both icons as nested Parcelables. It appends a version int only when the shared
 * BatteryVersionSupport instance, created lazily on first write, reports support. readFromParcel
 * reads the same sequence back and always reads a trailing version int. equals and hashCode cover
 * every field except version.
 */
package com.transsion.island.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.version.BatteryVersionSupport;
import com.transsion.island.sdk.control.StringBuilderFactory;

import java.util.Objects;

public class BatteryStatus implements Parcelable {

  @Version(minVersion = 200000000, name = "level")
  @Keep
  private int level;
  /**
   * Starts as the string "0" rather than null, so a fresh instance prints and compares with that
   * value until setChargeLevelType or readFromParcel replaces it; the setter accepts null.
   */
  @Version(minVersion = 200000000, name = "chargeLevelType")
  @Keep
  private String chargeLevelType = "0";
  @Version(minVersion = 200000000, name = "isPowerWarning")
  @Keep
  private boolean isPowerWarning;
  @Version(minVersion = 200000000, name = "isCharging")
  @Keep
  private boolean isCharging;
  @Version(minVersion = 200000000, name = "isQuickCharging")
  @Keep
  private boolean isQuickCharging;
  @Version(minVersion = 200000000, name = "isChargeCompleted")
  @Keep
  private boolean isChargeCompleted;

  @Version(minVersion = 200000000, name = "isSuperFastCharging")
  @Keep
  private boolean isSuperFastCharging;
  /**
   * Both icon fields hold Element objects that are parcelled whole, including their own
   * version-dependent tail fields, whenever this status is written.
   */
  @Version(minVersion = 200000000, name = "endIcon")
  @Keep
  private Element endIcon;
  @Version(minVersion = 200000000, name = "backgroundIcon")
  @Keep
  private Element backgroundIcon;
  /**
   * Defaults to 200010003 and is replaced by the last int readFromParcel reads; it has no getter
   * or setter and is ignored by equals, hashCode and toString.
   */
  @Version(minVersion = 200000009,name = "version")
  @Keep
  private int version = 200010003;

  public static final Creator<BatteryStatus> CREATOR = new Creator<BatteryStatus>() {
    @Override
    public BatteryStatus createFromParcel(Parcel in) {
      return new BatteryStatus(in);
    }

    @Override
    public BatteryStatus[] newArray(int size) {
      return new BatteryStatus[size];
    }
  };

  public BatteryStatus() {
  }

  public BatteryStatus(Parcel in) {
    readFromParcel(in);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    dest.writeInt(level);
    dest.writeString(chargeLevelType);
    // Each boolean is written as one byte, 1 for true and 0 for false, and readFromParcel turns
    // any nonzero byte back into true, so the five flag bytes must stay in this order on both
    // sides.
    dest.writeByte((byte) (isPowerWarning ? 1 : 0));
    dest.writeByte((byte) (isCharging ? 1 : 0));
    dest.writeByte((byte) (isQuickCharging ? 1 : 0));
    dest.writeByte((byte) (isChargeCompleted ? 1 : 0));
    dest.writeByte((byte) (isSuperFastCharging ? 1 : 0));
    // writeParcelable records the class name before the Element payload, and a null icon is
    // written as a null marker that reads back as null.
    dest.writeParcelable(endIcon, flags);
    dest.writeParcelable(backgroundIcon, flags);
    // Lazily create the shared version support instance.
    if (BatteryVersionSupport.instance == null) {
      synchronized (BatteryVersionSupport.class) {
        if (BatteryVersionSupport.instance == null) {
          BatteryVersionSupport.instance = new BatteryVersionSupport();
        }
      }
    }
    // When support is off, the parcel ends after backgroundIcon, so when the version int is
    // written it is always the final item.
    if (BatteryVersionSupport.instance.isVersionSupported()) {
      dest.writeInt(version);
    }
  }

  public int getLevel() {
    return level;
  }

  public String getChargeLevelType() {
    return chargeLevelType;
  }

  public boolean isPowerWarning() {
    return isPowerWarning;
  }

  public boolean isCharging() {
    return isCharging;
  }

  public boolean isQuickCharging() {
    return isQuickCharging;
  }

  public boolean isChargeCompleted() {
    return isChargeCompleted;
  }

  public boolean isSuperFastCharging() {
    return isSuperFastCharging;
  }

  public Element getEndIcon() {
    return endIcon;
  }

  public Element getBackgroundIcon() {
    return backgroundIcon;
  }


  @NonNull
  @Override
  public String toString() {
    // The icons are appended through their own toString, so nested Element details appear inline
    // and a missing icon prints as null.
    return StringBuilderFactory.newStringBuilder("BatteryStatus{level=")
        .append(level)
        .append(", chargeLevelType=")
        .append(chargeLevelType)
        .append(", isPowerWarning=")
        .append(isPowerWarning)
        .append(", isCharging=")
        .append(isCharging)
        .append(", isQuickCharging=")
        .append(isQuickCharging)
        .append(", isChargeCompleted=")
        .append(isChargeCompleted)
        .append(", isSuperFastCharging=")
        .append(isSuperFastCharging)
        .append(", endIcon=")
        .append(endIcon)
        .append(", backgroundIcon=")
        .append(backgroundIcon)
        .append('}')
        .toString();
  }

  @Override
  public boolean equals(Object ot) {
    if (this == ot) {
      return true;
    }
    if (ot == null || getClass() != ot.getClass()) {
      return false;
    }
    BatteryStatus that = (BatteryStatus) ot;
    // Primitives are compared with ==, while the string and both icons go through Objects.equals,
    // which treats two nulls as equal and otherwise defers to Element.equals.
    return level == that.level
            && Objects.equals(chargeLevelType, that.chargeLevelType)
            && isPowerWarning == that.isPowerWarning
            && isCharging == that.isCharging
            && isQuickCharging == that.isQuickCharging
            && isChargeCompleted == that.isChargeCompleted
            && isSuperFastCharging == that.isSuperFastCharging
            && Objects.equals(endIcon, that.endIcon)
            && Objects.equals(backgroundIcon, that.backgroundIcon);
  }

  @Override
  public int hashCode() {
    return Objects.hash(
            level,
            chargeLevelType,
            isPowerWarning,
            isCharging,
            isQuickCharging,
            isChargeCompleted,
            isSuperFastCharging,
            endIcon,
            backgroundIcon
    );
  }


  /**
   * read parcel.
   * @param in parcel
   */
  public void readFromParcel(Parcel in) {
    level = in.readInt();
    chargeLevelType = in.readString();
    isPowerWarning = in.readByte() != 0;
    isCharging = in.readByte() != 0;
    isQuickCharging = in.readByte() != 0;
    isChargeCompleted = in.readByte() != 0;
    isSuperFastCharging = in.readByte() != 0;
    // The Element class loader lets the nested Parcelable be resolved by class name; the icons
    // must be read as endIcon, then backgroundIcon, matching the write order.
    endIcon = in.readParcelable(Element.class.getClassLoader());
    backgroundIcon = in.readParcelable(Element.class.getClassLoader());
    version = in.readInt();
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public void setChargeLevelType(String chargeLevelType) {
    this.chargeLevelType = chargeLevelType;
  }

  public void setPowerWarning(boolean powerWarning) {
    isPowerWarning = powerWarning;
  }

  public void setCharging(boolean charging) {
    isCharging = charging;
  }

  public void setQuickCharging(boolean quickCharging) {
    isQuickCharging = quickCharging;
  }

  public void setChargeCompleted(boolean chargeCompleted) {
    isChargeCompleted = chargeCompleted;
  }

  public void setSuperFastCharging(boolean superFastCharging) {
    isSuperFastCharging = superFastCharging;
  }

  public void setEndIcon(Element endIcon) {
    this.endIcon = endIcon;
  }

  public void setBackgroundIcon(Element backgroundIcon) {
    this.backgroundIcon = backgroundIcon;
  }
}
