/*
 * Carries a list of Serializable or Parcelable arguments across processes. addItem fills items;
 * writeToBundle moves each Intent, PendingIntent or IBinder out of the list into the Bundle under
 * a random UUID key, records its former index in keyIndexes, then stores the ParamSerializer bytes
 * of this object under the given key. writeToParcel and the Parcel constructor use one order: item
 * count, then a type tag and value per item, then the key map.
 */
package com.transsion.secondaryhome;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import serializer.ParamSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class TranParam implements Parcelable {
    /**
     * Tags written before each item so the reader knows which Parcel read to use.
     */
    final int TYPE_SERIALIZABLE = 1;
    final int TYPE_PARCELABLE = 2;
    /**
     * Maps each Bundle key to the item's position in the list as it was before removal.
     */
    HashMap<String, Integer> keyIndexes = new HashMap<>();
    ArrayList<Object> items = new ArrayList<>();


    public void writeToBundle(String key, Bundle bundle) {
        // Cleared on each call; items is changed in place, so a second call finds nothing left to
        // move.
        keyIndexes.clear();
        ArrayList<Object> cloneItems = new ArrayList<>();
        cloneItems.addAll(items);
        // Iterates a copy because items shrinks inside the loop, so i is the index in the original
        // list. Example: ["a", intent, 5] leaves items ["a", 5] and one key mapped to 1.
        for (int i = 0, length = cloneItems.size(); i < length; i++) {
            Object item = cloneItems.get(i);
            if (item instanceof PendingIntent || item instanceof Intent) {
                items.remove(item);
                if (bundle != null) {
                    String itemKey = UUID.randomUUID().toString();
                    keyIndexes.put(itemKey, i);
                    bundle.putParcelable(itemKey, (Parcelable) item);
                }
            } else if (item instanceof IBinder) {
                items.remove(item);
                if (bundle != null) {
                    String itemKey = UUID.randomUUID().toString();
                    keyIndexes.put(itemKey, i);
                    bundle.putBinder(itemKey, (IBinder) item);
                }
            }
        }
        byte[] data = ParamSerializer.serialize(this);
        bundle.putByteArray(key, data);
    }

    public boolean addItem(Object data) {
        if (data == null) {
            return false;
        }
        // Null and any other type are rejected with false.
        if (data instanceof Serializable || data instanceof Parcelable) {
            items.add(data);
            return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Object obj : items) {
            // Serializable is tested first, so an object that is both is written as Serializable.
            if (obj instanceof Serializable) {
                dest.writeInt(TYPE_SERIALIZABLE);
                dest.writeSerializable((Serializable) obj);
            } else if (obj instanceof Parcelable) {
                dest.writeInt(TYPE_PARCELABLE);
                dest.writeParcelable((Parcelable) obj, flags);
            }
        }
        dest.writeMap(keyIndexes);
    }

    public TranParam() {
    }

    protected TranParam(Parcel in) {
        int size = in.readInt();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                int type = in.readInt();
                if (type == TYPE_SERIALIZABLE) {
                    items.add(in.readSerializable());
                } else if (type == TYPE_PARCELABLE) {
                    items.add(in.readParcelable(TranParam.class.getClassLoader()));
                }
            }
        }
        keyIndexes = (HashMap<String, Integer>) in.readHashMap(TranParam.class.getClassLoader());
    }

    public static final Creator<TranParam> CREATOR = new Creator<TranParam>() {
        @Override
        public TranParam createFromParcel(Parcel in) {
            return new TranParam(in);
        }

        @Override
        public TranParam[] newArray(int size) {
            return new TranParam[size];
        }
    };
}
