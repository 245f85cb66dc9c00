/*
 * Holds an item's icon type, animation file name, repeat count, delay and loop start frame, plus
 * an icon resource, text, PendingIntent, Icon and expected size, and carries them across a Parcel.
 * writeToParcel writes eight base fields unconditionally. It writes each later field (version,
 * icon, expectWidth, expectHeight, loopStartFrameIndex) only if VersionRegistry reports the
 * installed side supports that name. readFromParcel reads the base fields plus version, then
 * passes the received version to VersionRegistry to decide which later fields follow. copy
 * rebuilds an instance through the public setters.
 */
package com.transsion.island.sdk.bean;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.version.VersionRegistry;
import com.transsion.island.sdk.control.StringBuilderFactory;

import java.util.Objects;

public class Element implements Parcelable {

  @Version(minVersion = 200000000, name = "iconType")
  @Keep
  private int iconType;
  @Version(minVersion = 200000000, name = "animaFileName")
  @Keep
  private String animaFileName;
  @Version(minVersion = 200000000, name = "animaRepeatCount")
  @Keep
  private int animaRepeatCount;
  @Version(minVersion = 200000000, name = "iconRes")
  @Keep
  private int iconRes;
  @Version(minVersion = 200000000, name = "text")
  @Keep
  private String text;
  @Version(minVersion = 200000000, name = "pendingIntent")
  @Keep
  private PendingIntent pendingIntent;

  public static final Creator<Element> CREATOR = new Creator<Element>() {
    @Override
    public Element createFromParcel(Parcel in) {
      return new Element(in);
    }

    @Override
    public Element[] newArray(int size) {
      return new Element[size];
    }
  };

  @Version(minVersion = 200000000, name = "delayPlayAnimaDurations")
  @Keep
  private long delayPlayAnimaDurations;
  /**
   * Defaults to 4; it is distinct from the flags parameter of writeToParcel, which only controls
   * how nested Parcelables are written.
   */
  @Version(minVersion = 200000000,name = "flags")
  @Keep
  private int flags = 4;

  /**
   * Defaults to 200010003; readFromParcel always reads it right after flags and uses the received
   * value to decide which later fields to read, and copy does not carry it over.
   */
  @Version(minVersion = 200000009, name = "version")
  @Keep
  private int version = 200010003;

  @Version(minVersion = 200010000,name = "icon")
  @Keep
  private Icon icon;

  /**
   * expectWidth, expectHeight and loopStartFrameIndex start at 0, and their setters only replace
   * that with positive values, so 0 means no value was set through them.
   */
  @Version(minVersion = 200010001,name = "expectWidth")
  @Keep
  private int expectWidth = 0;

  @Version(minVersion = 200010001,name = "expectHeight")
  @Keep
  private int expectHeight = 0;

  @Version(minVersion = 200010002,name = "loopStartFrameIndex")
  @Keep
  private int loopStartFrameIndex = 0;

  public Element() {
  }

  public Element(Parcel in) {
    readFromParcel(in);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    dest.writeInt(iconType);
    dest.writeString(animaFileName);
    dest.writeInt(animaRepeatCount);
    dest.writeInt(iconRes);
    dest.writeString(text);
    dest.writeParcelable(pendingIntent, flags);
    dest.writeLong(delayPlayAnimaDurations);
    // this.flags names the field because the parameter of the same name shadows it; the icon below
    // is written with the parameter instead.
    dest.writeInt(this.flags);
    // Each optional field is checked by name against the installed side, so which trailing values
    // appear depends on VersionRegistry. A reader must apply matching checks in the same order:
    // version, icon, expectWidth, expectHeight, loopStartFrameIndex.
    if(VersionRegistry.getInstance().isInstalledFieldSupported("version")){
      dest.writeInt(version);
    }
    if(VersionRegistry.getInstance().isInstalledFieldSupported("icon")){
      dest.writeParcelable(icon, flags);
    }
    if(VersionRegistry.getInstance().isInstalledFieldSupported("expectWidth")){
      dest.writeInt(expectWidth);
    }
    if(VersionRegistry.getInstance().isInstalledFieldSupported("expectHeight")){
      dest.writeInt(expectHeight);
    }
    if (VersionRegistry.getInstance().isInstalledFieldSupported("loopStartFrameIndex")){
      dest.writeInt(loopStartFrameIndex);
    }
  }

  /**
   * iconType.
   */
  public int getIconType() {
    return iconType;
  }

  /**
   * animaFileName.
   */
  public String getAnimaFileName() {
    return animaFileName;
  }

  /**
   * animaRepeatCount.
   */
  public int getAnimaRepeatCount() {
    return animaRepeatCount;
  }

  /**
   * iconRes.
   */
  public int getIconRes() {
    return iconRes;
  }

  /**
   * text.
   */
  public String getText() {
    return text;
  }


  @NonNull
  @Override
  public String toString() {
    // Reports whether a PendingIntent is set instead of printing it, and includes the Icon through
    // its own toString.
    return StringBuilderFactory.newStringBuilder("Element{iconType=")
        .append(iconType)
        .append(", animaFileName='")
        .append(animaFileName)
        .append('\'')
        .append(", animaRepeatCount=")
        .append(animaRepeatCount)
        .append(", iconRes=")
        .append(iconRes)
        .append(", delayPlayAnimaDurations=")
        .append(delayPlayAnimaDurations)
        .append(", flags=")
        .append(flags)
        .append(", text='")
        .append(text)
        .append('\'')
        .append(", hasPendingIntent=")
        .append(pendingIntent != null)
        .append(", icon=")
        .append(icon)
        .append(", expectWidth=")
        .append(expectWidth)
        .append(", expectHeight=")
        .append(expectHeight)
        .append(", loopStartFrameIndex=")
        .append(loopStartFrameIndex)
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
    Element element = (Element) ot;
    // The three int expectation fields are boxed by Objects.equals here, which for ints gives the
    // same result as ==.
    return iconType == element.iconType
            && animaRepeatCount == element.animaRepeatCount
            && iconRes == element.iconRes
            && Objects.equals(animaFileName, element.animaFileName)
            && delayPlayAnimaDurations == element.delayPlayAnimaDurations
            && flags == element.flags
            && Objects.equals(text, element.text)
            && Objects.equals(pendingIntent, element.pendingIntent)
            && Objects.equals(icon,element.icon)
            && Objects.equals(expectHeight,element.expectHeight)
            && Objects.equals(expectWidth,element.expectWidth)
            && Objects.equals(loopStartFrameIndex,element.loopStartFrameIndex);
  }

  @Override
  public int hashCode() {
    // Hashes a subset of what equals compares, leaving out the three expectation ints; equal
    // elements still share a hash, but elements differing only in those ints collide.
    return Objects.hash(
            iconType, animaFileName, animaRepeatCount, iconRes, text, delayPlayAnimaDurations, flags,
            pendingIntent, icon
    );
  }


  /**
   * delayPlayAnimaDurations.
   */
  public long getDelayPlayAnimaDurations() {
    return delayPlayAnimaDurations;
  }

  /**
   * flags.
   */
  public int getFlags() {
    return flags;
  }

  /**
   * pendingIntent.
   */
  public PendingIntent getPendingIntent() {
    return pendingIntent;
  }

  /**
   * get Icon.
   * @return return Icon if exist
   */
  public Icon getIcon(){
    return icon;
  }

  /**
   * get expect width.
   * @return expect width,if returned <=0, it should ignore it.
   */
  public int getExpectWidth() {
      return expectWidth;
  }

  /**
   * get expect height.
   * @return expect height, it should be ignored if return <=0.
   */
  public int getExpectHeight() {
      return expectHeight;
  }

  /**
   * get expect loop starting frame index.
   * @return starting index, if returned <=0,it should be ignored.
   */
  public int getLoopStartFrameIndex() {
    return loopStartFrameIndex;
  }

  /**
   * judge if expect width and height is valid.
   * @return true if valid , false otherwise.
   */
  public boolean isValidExpectWH(){
      // Both dimensions must be positive, so 48 by 0 or 0 by 0 gives false; setExpectWH enforces
      // the same rule, but readFromParcel stores whatever ints arrive.
      return expectWidth > 0 && expectHeight > 0;
  }


  public void readFromParcel(Parcel in) {
    iconType = in.readInt();
    animaFileName = in.readString();
    animaRepeatCount = in.readInt();
    iconRes = in.readInt();
    text = in.readString();
    pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    delayPlayAnimaDurations = in.readLong();
    flags = in.readInt();
    // version is read unconditionally, and the received value, not this object's default, drives
    // the field checks below.
    version = in.readInt();
    // A field the sender's version does not cover is not read and keeps its current value, which
    // for a newly constructed Element is the field default.
    if(VersionRegistry
        .getInstance()
        .isRemoteFieldSupported("icon",version)){
      icon = in.readParcelable(Icon.class.getClassLoader());
    }
    if (VersionRegistry
        .getInstance()
        .isRemoteFieldSupported("expectWidth",version)){
      expectWidth = in.readInt();
    }

    if (VersionRegistry
        .getInstance()
        .isRemoteFieldSupported("expectHeight",version)){
      expectHeight = in.readInt();
    }

    if (VersionRegistry
        .getInstance()
        .isRemoteFieldSupported("loopStartFrameIndex",version)){
      loopStartFrameIndex = in.readInt();
    }
  }

  /**
   * iconType.
   */
  public void setIconType(int iconType) {
    this.iconType = iconType;
  }

  /**
   * animaFileName.
   */
  public void setAnimaFileName(String animaFileName) {
    this.animaFileName = animaFileName;
  }

  /**
   * animaRepeatCount.
   */
  public void setAnimaRepeatCount(int animaRepeatCount) {
    this.animaRepeatCount = animaRepeatCount;
  }

  /**
   * iconRes.
   */
  public void setIconRes(int iconRes) {
    this.iconRes = iconRes;
  }

  /**
   * pendingIntent.
   */
  public void setPendingIntent(PendingIntent pendingIntent) {
    this.pendingIntent = pendingIntent;
  }

  /**
   * text.
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * delayPlayAnimaDurations.
   */
  public void setDelayPlayAnimaDurations(long delayPlayAnimaDurations) {
    this.delayPlayAnimaDurations = delayPlayAnimaDurations;
  }

  /**
   * flags.
   */
  public void setFlags(int flags) {
    this.flags = flags;
  }

  /**
   * set icon.
   * @param icon the icon
   */
  public void setIcon(Icon icon){
    this.icon = icon;
  }

  /**
   * set expect width and height of icon.
   * @param expectWidth width in pixel.
   * @param expectHeight height in pixel.
   */
  public void setExpectWH(int expectWidth,int expectHeight){
    // Width and height are stored together only when both are positive; setExpectWH(100, -1)
    // leaves both unchanged rather than setting just the width.
    if (expectWidth > 0 && expectHeight > 0){
      this.expectWidth = expectWidth;
      this.expectHeight = expectHeight;
    }
  }

  /**
   * set loop start frame index.
   * @param index animation's loop start frame index.
   */
  public void setLoopStartFrameIndex(int index){
    // A zero or negative index is ignored, so this setter can never reset the value back to 0.
    if (index > 0){
      loopStartFrameIndex = index;
    }
  }

  /**
   * copy element.
   * @return a new Element
   */
  @NonNull
  public Element copy(){
    // The copy shares the same PendingIntent and Icon references and keeps the default version.
    // Expectation values pass through setters that drop non-positive input, so a negative width
    // read from a parcel comes out as 0 in the copy.
    Element old = new Element();
    old.setIconType(getIconType());
    old.setAnimaFileName(getAnimaFileName());
    old.setAnimaRepeatCount(getAnimaRepeatCount());
    old.setIconRes(getIconRes());
    old.setFlags(getFlags());
    old.setPendingIntent(getPendingIntent());
    old.setDelayPlayAnimaDurations(getDelayPlayAnimaDurations());
    old.setText(getText());
    old.setIcon(getIcon());
    old.setExpectWH(getExpectWidth(),getExpectHeight());
    old.setLoopStartFrameIndex(getLoopStartFrameIndex());
    return old;
  }
}
