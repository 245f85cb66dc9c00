/*
 * Holds an icon resource id, a text label and a PendingIntent, and moves them through a Parcel,
 * with CREATOR rebuilding instances through readFromParcel. writeToParcel emits iconRes, text and
 * pendingIntent in that order. It then adds a version int only when the lazily created
 * ActionVersionSupport instance reports support. readFromParcel consumes the same sequence and
 * always reads a trailing version int. Equality and hashing use only the three content fields.
 */
package com.transsion.island.sdk.bean;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.version.ActionVersionSupport;
import com.transsion.island.sdk.control.StringBuilderFactory;

import java.util.Objects;

public class Action implements Parcelable {

  @Version(minVersion = 200000000, name = "iconRes")
  @Keep
  private int iconRes;
  /**
   * Defaults to 200010003 and is overwritten by the int that readFromParcel reads last; it has no
   * getter or setter and takes no part in equals, hashCode or toString.
   */
  @Version(minVersion = 200000009, name = "version")
  @Keep
  private int version = 200010003;

  public static final Creator<Action> CREATOR = new Creator<Action>() {
    @Override
    public Action createFromParcel(Parcel in) {
      return new Action(in);
    }

    @Override
    public Action[] newArray(int size) {
      return new Action[size];
    }
  };

  @Version(minVersion = 200000000, name = "text")
  @Keep
  private String text;

  @Version(minVersion = 200000000, name = "pendingIntent")
  @Keep
  private PendingIntent pendingIntent;

  public Action() {
  }

  public Action(Parcel in) {
    readFromParcel(in);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    dest.writeInt(iconRes);
    dest.writeString(text);
    dest.writeParcelable(pendingIntent, flags);
    // Lazily create the shared version support instance.
    if (ActionVersionSupport.instance == null) {
      synchronized (ActionVersionSupport.class) {
        if (ActionVersionSupport.instance == null) {
          ActionVersionSupport.instance = new ActionVersionSupport();
        }
      }
    }
    // The version int can only come after the three content fields, so a reader must take it last;
    // when support is off, the parcel ends after pendingIntent.
    if (ActionVersionSupport.instance.isVersionSupported()) {
      dest.writeInt(version);
    }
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
    // Prints only whether a PendingIntent is present, never the intent itself.
    return StringBuilderFactory.newStringBuilder("Action{iconRes=")
        .append(iconRes)
        .append(", text='")
        .append(text)
        .append('\'')
        .append(", hasPendingIntent=")
        .append(pendingIntent != null)
        .append('}')
        .toString();
  }

  /**
   * pendingIntent.
   */
  public PendingIntent getPendingIntent() {
    return pendingIntent;
  }

  @Override
  public boolean equals(Object ot) {
    if (this == ot) {
      return true;
    }
    if (ot == null || getClass() != ot.getClass()) {
      return false;
    }
    Action action = (Action) ot;
    return iconRes == action.iconRes
            && Objects.equals(text, action.text)
            && Objects.equals(pendingIntent, action.pendingIntent);
  }

  @Override
  public int hashCode() {
    return Objects.hash(iconRes, text, pendingIntent);
  }


  /**
   * read from parcel.
   * @param in parcel.
   */
  public void readFromParcel(Parcel in) {
    iconRes = in.readInt();
    text = in.readString();
    // Fields must be read in exactly the order writeToParcel wrote them; a null PendingIntent
    // written by writeParcelable comes back as null.
    pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    version = in.readInt();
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
}
