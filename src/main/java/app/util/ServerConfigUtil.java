/*
 * Holds recorder feature switches and decides whether WhatsApp and caller recording are allowed,
 * combining stored flags with system properties. attachContext must run first, because
 * loadPreferences opens the default shared preferences through its context, and updateServerConfig
 * needs both that context and those preferences. loadPreferences fills the three flags from stored
 * values, defaulting to true. updateServerConfig then reads the first row of a remote config
 * content provider, overwrites matching flags and persists them. The public checks gate each flag
 * on an OS version parsed from a property, further properties and a blocked-country list.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import startup.AppInitializer;

public class ServerConfigUtil {

    private final static String TAG = "ServerConfigUtil";

    private boolean whatsappEnable = false;
    private boolean ringtoneEnable = false;
    private boolean callerEnable = false;

    private Context mContext = null;
    private SharedPreferences mPreference = null;

    /**
     * Keeps loadPreferences and updateServerConfig from interleaving their writes to the three
     * flags.
     */
    private final Object preferenceLock = new Object();

    private boolean speechSupportProp = false;

    /**
     * Checked by isOobeCountryIn against the persist.sys.oobe_country property; unlike the
     * call-record list, it also contains EG.
     */
    private final static List<String> turboBlockedCountries =
            Arrays.asList("RS", "ME", "MK", "XK", "BA", "AL", "PH", "EG");

    private final static List<String> callRecordBlockedCountries =
            Arrays.asList("RS", "ME", "MK", "XK", "BA", "AL", "PH");

    /**
     * A recognised value is persisted under key and returned. An unrecognised or empty value
     * leaves the preference untouched and returns defaultValue, so the caller keeps its current
     * flag.
     */
    private boolean applyBooleanConfig(String value, String key, boolean defaultValue) {
        int state = parseBooleanValue(value);
        if (state == -1) {
            return defaultValue;
        }
        boolean on = (state == 1);
        mPreference.edit().putBoolean(key, on).apply();
        return on;
    }

    /**
     * Tri-state result: 1 for true, 0 for false, -1 for anything else, all case-insensitive after
     * trimming. For example, " TRUE " gives 1, "yes" gives -1 and null gives -1.
     */
    private int parseBooleanValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            value = value.trim();
        }
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        if ("true".equalsIgnoreCase(value)) {
            return 1;
        } else if ("false".equalsIgnoreCase(value)) {
            return 0;
        }
        return -1;
    }

    /**
     * Only a positive number replaces the hour limit. "0", "-3" or "abc" all parse to 0 or below,
     * so the previous value (initially 20) stays.
     */
    private void applyMaxSpeechHours(String value) {
        int hours = parseIntOrDefault(value, 0);
        if (hours > 0) {
            maxSpeechHours = hours;
        }
    }

    private boolean speechSupportEnabled = true;

    /**
     * The match is exact and case-sensitive with no trimming, so "True" turns support off. Unlike
     * the three boolean flags, this setting is never written to preferences.
     */
    private void applySpeechSupport(String value) {
        if (!value.isEmpty()) {
            speechSupportEnabled = "true".equals(value);
        }
    }

    /**
     * Null, empty or non-numeric input all yield defaultValue. For example, "12" gives 12 and
     * "1.5" gives the default.
     */
    public static int parseIntOrDefault(String str, int defaultValue) {
        if (TextUtils.isEmpty(str)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean isUpdateDisabled() {
        return false;

    }

    public boolean isWhatsappRecordEnabled() {
        return checkSocialTurboSupport(whatsappEnable);
    }

    public boolean isCallerRecordEnabled() {
        return checkCallRecordSupport(callerEnable);
    }

    /**
     * Returns the stored flag only when the OS version is at least 7.5, the dialer all-call-record
     * property is not "1" and the country is not blocked. Any failed check forces false, so
     * version 7.4 always yields false.
     */
    private boolean checkCallRecordSupport(boolean enabled) {
        boolean result = false;
        float version = getOsVersion();
        boolean isSupported = version >= 7.5f;
        if (!isSupported) {
            return result;
        }
        if (isDialerAllCallRecordEnabled()) {
            return result;
        }
        if (isOobeCountryIn(callRecordBlockedCountries)) {
            return result;
        }
        return enabled;
    }

    /**
     * Needs OS version 7.6 or later, the social turbo property and call app present, and a country
     * outside the turbo list before the stored flag is honoured.
     */
    private boolean checkSocialTurboSupport(boolean enabled) {
        boolean result = false;
        float version = getOsVersion();
        boolean isSupported = version >= 7.6f;
        if (!isSupported) {
            return result;
        }
        if (!isSocialTurboRecordEnabled()) {
            return result;
        }
        if (isOobeCountryIn(turboBlockedCountries)) {
            return result;
        }
        return enabled;
    }

    private int maxSpeechHours = 20;

    /**
     * Converts hours to milliseconds; the default 20 hours gives 20 × 3,600,000 = 72,000,000.
     */
    public int getMaxSpeechMillis() {
        return maxSpeechHours * 60 * 60 * 1000;
    }

    /**
     * Strips unwanted characters, then keeps text up to the last dot. For example, "V7.6.1"
     * becomes "7.6.1", then "7.6", then 7.6f. A value with no dot makes substring throw, which is
     * caught, so the method returns 0 and every version gate fails.
     */
    public float getOsVersion() {
        String tempVersion = SystemPropertyUtil.getSystemProperty("ro.tranos.version", "");
        Log.d(TAG, "tempVersion = " + tempVersion);
        float osVersion = 0f;
        try {
            if (!TextUtils.isEmpty(tempVersion)) {
                String versionNum = tempVersion.replaceAll("[^0-9\u9fa5.]+", "");
                Log.d(TAG, "versionNum = " + versionNum);
                osVersion = Float.parseFloat(
                        versionNum.substring(0, versionNum.lastIndexOf(".")));
                Log.d(TAG, "osVersion = " + osVersion);
            }
        } catch (Exception e) {
            Log.d(TAG, "getOsVersion Exception = " + e);
        }
        return osVersion;
    }

    private boolean isDialerAllCallRecordEnabled() {
        String dialerAllCallRecordEnable = SystemPropertyUtil.getSystemProperty("ro.os.dialer_all_call_record", "0");
        return !TextUtils.isEmpty(dialerAllCallRecordEnable)
                && "1".equals(dialerAllCallRecordEnable);
    }

    /**
     * An empty or absent property gives "", which matches no entry, so the country is treated as
     * not blocked.
     */
    private boolean isOobeCountryIn(List<String> countries) {
        String oobeCountry = SystemPropertyUtil.getSystemProperty("persist.sys.oobe_country", "");
        Log.d(TAG, "isOobeCountrySupport, value = " + oobeCountry);
        return countries.contains(oobeCountry);
    }

    /**
     * True only when the property is exactly "1" and RecorderUtils reports the call app is
     * present.
     */
    private boolean isSocialTurboRecordEnabled() {
        String value = SystemPropertyUtil.getSystemProperty("ro.os_social_turbo_record", "0");
        boolean result = !TextUtils.isEmpty(value)
                && "1".equals(value);
        return result && !RecorderUtils.isCallAppAbsent();
    }

    private static volatile ServerConfigUtil instance = null;
    private static final Object instanceLock = new Object();

    /**
     * Double-checked locking; the volatile field ensures other threads see a fully constructed
     * instance.
     */
    public static ServerConfigUtil getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ServerConfigUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the speech support property and runs AppInitializer before the preferences are opened.
     */
    public void loadPreferences() {
        speechSupportProp = "1".equals(SystemPropertyUtil.getSystemProperty("ro.os_soundrecorder_speech_support", "0"));
        AppInitializer.INSTANCE.init();
        mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        synchronized (preferenceLock) {
            whatsappEnable = mPreference.getBoolean("whatsapp_enable", true);
            ringtoneEnable = mPreference.getBoolean("ringtone_enable", true);
            callerEnable = mPreference.getBoolean("caller_enable", true);
        }
    }

    public void attachContext(Context c) {
        // Stores the application context so the long-lived singleton does not retain the caller's
        // context.
        mContext = c.getApplicationContext();
    }


    public void updateServerConfig() {
        Log.v(TAG, "updateServerConfig++");
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://com.hoffnung.cloudControl.RemoteConfigProvider/config/");
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            // no provider result: leave without the closing log
            if (cursor == null) {
                return;
            }
            // Only the first row is read; each column name is treated as a config key, and keys
            // without a matching case are ignored.
            if (cursor.moveToNext()) {
                for (String key : cursor.getColumnNames()) {
                    String cloudControlValue = cursor.getString(cursor.getColumnIndex(key));
                    Log.v(TAG, "get config: " + key + " - " + cloudControlValue);

                    // Each key is applied under the same lock that loadPreferences uses for the
                    // flags.
                    synchronized (preferenceLock) {
                        switch (key) {
                            case "os_com_transsion_soundrecorder_whatsapp":
                                whatsappEnable = applyBooleanConfig(cloudControlValue, "whatsapp_enable", whatsappEnable);
                                break;
                            case "os_com_transsion_soundrecorder_ringtone":
                                ringtoneEnable = applyBooleanConfig(cloudControlValue, "ringtone_enable", ringtoneEnable);
                                break;
                            case "os_com_transsion_soundrecorder_caller":
                                callerEnable = applyBooleanConfig(cloudControlValue, "caller_enable", callerEnable);
                                break;
                            case "com_transsion_soundrecorder_max_speech_time":
                                applyMaxSpeechHours(cloudControlValue);
                                break;
                            case "com_transsion_soundrecorder_speech_support":
                                applySpeechSupport(cloudControlValue);
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing context, is only printed. Keys applied before the
            // failure keep their new values, and the closing log still runs.
            e.printStackTrace();
        } finally {
            try {
                // Closes the cursor on both the success and exception paths; a close failure is
                // also only printed.
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.v(TAG, "updateServerConfig--");
    }
}
