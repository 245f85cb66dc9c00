/*
 * Reads island feature switches from Settings.Global and notifies listeners when they change.
 * addTunable files each listener under its setting key and registers one content observer per
 * setting URI. Observer runs on the main looper and passes each changed URI to
 * dispatchTuningChanged, which maps the URI back to its key, reads the current string value and
 * calls every listener registered for that key. The isEnable getters read integer switches that
 * count as on when unset, and isOsDynamicBarSupport reads a system property through reflection,
 * caching the lookup in fields.
 */
package com.transsion.island.sdk.tuner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IslandEnableConfig {
    public static final String KEY_ISLAND_SWITCH = "os_island_switch";
    public static final String KEY_OS_DYNAMIC_BAR_SUPPORT = "ro.os_dynamicbar_support";
    public static final String CUTOUT_DROP = "2";
    public static final String CUTOUT_HOLD = "1";


    public static final String KEY_ISLAND_BACKGROUND_CALL_SWITCH =
            "os_island_background_call_switch";
    public static final String KEY_ISLAND_SOUND_RECORDING = "os_island_recorder_switch";
    public static final String KEY_ISLAND_MEDIA = "os_island_media_switch";
    public static final String KEY_ISLAND_CHARGE_SWITCH = "os_island_charge_switch";
    public static final String KEY_ISLAND_FACE_UNLOCK_SWITCH = "os_island_face_unlock_switch";
    public static final String KEY_ISLAND_TIPS = "os_island_play_card_switch";
    public static final String KEY_ISLAND_MESSAGE = "os_island_message_switch";
    public static final String KEY_ISLAND_NFC = "os_island_nfc_switch";
    /**
     * Maps each registered setting URI back to its key. It is written only in addTunable while
     * holding the lock on tunables, so a URI gets its observer registered once.
     */
    public final ArrayMap uriKeys = new ArrayMap<Uri, String>();

    public ContentResolver mContentResolver;
    /**
     * Key to set of listeners. A set is created the first time a key is added, and adding the same
     * listener twice for a key leaves one entry.
     */
    public final ConcurrentHashMap tunables = new ConcurrentHashMap<String, Set<Tunable>>();
    public final Observer mObserver = new Observer();

    public IslandEnableConfig(Context context) {
        mContentResolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * Null or empty keys do nothing. For a repeated key the listener joins the existing set and no
     * second observer is registered, because uriKeys already holds that URI.
     */
    public void addTunable(Tunable tunable, String... keys) {
        if (keys == null || keys.length <= 0) {
            return;
        }
        for (String key : keys) {
            // The check-then-put on tunables and the URI registration happen under one lock, so
            // two threads adding the same key cannot both create a set or both register.
            synchronized (tunables) {
                if (!tunables.containsKey(key)) {
                    tunables.put(key, new ArraySet<Tunable>());
                }
                Set<Tunable> tunableSet = (Set<Tunable>) tunables.get(key);
                tunableSet.add(tunable);
                final Uri uri = Settings.Global.getUriFor(key);
                if (!uriKeys.containsKey(uri)) {
                    uriKeys.put(uri, key);
                    mContentResolver.registerContentObserver(uri, false, mObserver);
                }
            }
        }
    }

    /**
     * Removes the listener from every key's set. Keys, URI entries and observer registrations stay
     * in place, so later changes still dispatch to any listeners that remain.
     */
    public void removeTunable(Tunable tunable) {
        synchronized (tunables) {
            if (!tunables.isEmpty()) {
                Iterator tunValues = tunables.values().iterator();
                while (true) {
                    Set set;
                    // The inner loop skips null sets, and running out of sets is the only way the
                    // method returns.
                    do {
                        if (!tunValues.hasNext()) {
                            return;
                        }

                        set = (Set) tunValues.next();
                    } while (set == null);

                    if (!set.isEmpty()) {
                        set.remove(tunable);
                    }
                }
            }
        }
    }

    public class Observer extends ContentObserver {
        public Observer() {
            // The main-looper handler makes onChange, and with it every listener callback, run on
            // the main thread.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange, Collection<Uri> collection, int flags) {
            // Todo 这个回调可能存在在主线程
            for (Uri uri : collection) {
                dispatchTuningChanged(IslandEnableConfig.this, uri);
            }
        }
    }

    /**
     * The value is read fresh at dispatch time and can be null when the setting is unset. The same
     * value goes to every listener of the key.
     */
    public static void dispatchTuningChanged(IslandEnableConfig changedInstance, Uri u) {
        String key = (String) changedInstance.uriKeys.get(u);
        Set<Tunable> tunableSet = (Set<Tunable>) changedInstance.tunables.get(key);
        if (tunableSet != null) {
            String value = Settings.Global.getString(changedInstance.mContentResolver, key);
            for (Tunable tunable : tunableSet) {
                tunable.onTuningChanged(key, value);
            }
        }
    }

    public boolean isEnableIsland() {
        // An unset switch reads as 1 and counts as on. Only the exact value 1 is on: 0 gives
        // false, and so does 2.
        int result = Settings.Global.getInt(mContentResolver, KEY_ISLAND_SWITCH, 1);
        return result == 1;
    }

    /**
     * Cached reflection handles, filled on the first call and reused afterwards.
     */
    public Class systemPropertiesClass;
    public Method getPropertyMethod;

    public boolean isOsDynamicBarSupport() {
        String flag = "0";
        try {
            if (systemPropertiesClass == null) {
                systemPropertiesClass = Class.forName("android.os.SystemProperties");
            }
            if (getPropertyMethod == null) {
                getPropertyMethod = systemPropertiesClass.getMethod("get", new Class[]{String.class, String.class});
            }
            // SystemProperties.get is static, so the receiver passed to invoke is ignored. The
            // default "0" is returned when the property is unset.
            flag = (String) getPropertyMethod.invoke(systemPropertiesClass, new Object[]{KEY_OS_DYNAMIC_BAR_SUPPORT, "0"});
            Log.println(Log.INFO, "IslandEnable", "getProperty: key= " + KEY_OS_DYNAMIC_BAR_SUPPORT + " value = " + flag);
        } catch (Exception e) {
            Log.println(Log.ERROR, "IslandEnable", "getProperty: " + e.getMessage());
        }
        // Both "1" and "2" count as supported. Any other value, including "0" or an empty string,
        // gives false.
        if (Objects.equals(flag, CUTOUT_HOLD) || Objects.equals(flag, CUTOUT_DROP)) {
            return true;
        }
        return false;
    }


    /**
     * The per-source switches below follow the same pattern: default 1 when unset, and on only
     * when the value is exactly 1.
     */
    public boolean isEnableBackgroundCall() {
        int result =
                Settings.Global.getInt(mContentResolver, KEY_ISLAND_BACKGROUND_CALL_SWITCH, 1);
        return result == 1;
    }

    public boolean isEnableSoundRecording() {
        int result = Settings.Global.getInt(mContentResolver, KEY_ISLAND_SOUND_RECORDING, 1);
        return result == 1;
    }

    public boolean isEnableMedia() {
        int result = Settings.Global.getInt(mContentResolver, KEY_ISLAND_MEDIA, 1);
        return result == 1;
    }

    public boolean isEnableCharging() {
        int result = Settings.Global.getInt(mContentResolver, KEY_ISLAND_CHARGE_SWITCH, 1);
        return result == 1;
    }

    public boolean isEnableFaceUnlock() {
        int result = Settings.Global.getInt(mContentResolver, KEY_ISLAND_FACE_UNLOCK_SWITCH, 1);
        return result == 1;
    }

    public boolean isEnableTips() {
        int result = Settings.Global.getInt(mContentResolver, KEY_ISLAND_TIPS, 1);
        return result == 1;
    }

    public boolean isEnableMessage() {
        int result = Settings.Global.getInt(mContentResolver, KEY_ISLAND_MESSAGE, 1);
        return result == 1;
    }

    public boolean isEnableNfc() {
        int result = Settings.Global.getInt(mContentResolver, KEY_ISLAND_NFC, 1);
        return result == 1;
    }


}
