/*
 * Static helpers for a sound-recorder app: device checks read from system properties and
 * resources, runtime permission checks and requests, the pre-recording check, theme attribute
 * lookups, duration and text formatting, and cleanup of dialogs, toasts and bitmaps.
 * getRecorderState combines active audio recordings, call state and free storage into one
 * RecordingResult, which canStartRecording turns into a toast through showRecorderStateError.
 * Recording-related permission requests use code 200 (REQUEST_PERMISSION) and the notification
 * request uses 201, so the activity's result callback can tell them apart. Mutable static state
 * lives for the process: the waterfall edge fields set by initWaterfallEdge, and a time format
 * cached by whichever duration formatter runs first.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import android.preference.PreferenceManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.vellatro.soundrecorder.R;
import com.vellatro.soundrecorder.RecorderApplication;
import com.vellatro.soundrecorder.dialog.RecordPerGuideDialog;
import com.vellatro.soundrecorder.service.RecordingEngine;
import com.transsion.hubsdk.api.app.TranWindowConfiguration;
import com.transsion.hubsdk.api.media.TranAudioSystem;
import com.transsion.hubsdk.api.os.TranEnvironment;
import com.transsion.hubsdk.api.os.TranSystemProperties;
import com.transsion.soundrecorder.RecordFormatUtils;
import com.transsion.soundrecorder.StoragePaths;
import com.transsion.soundrecorder.utils.SystemUtils;
import com.transsion.widgetslib.util.DialogHelper;

import framework.FrameworkProvider;

import toast.ToastUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecorderUtils {

    /**
     * All three flags read the same OS type property with the same default, so when the property
     * is unset isItel is true and the other two are false; they are fixed once, when the class
     * loads.
     */
    public static final boolean isHios = SystemPropertyUtil.getSystemProperty("ro.tranos.type", "itel").contains("hios");
    public static final boolean isXos = SystemPropertyUtil.getSystemProperty("ro.tranos.type", "itel").contains("xos");
    public static final boolean isItel = SystemPropertyUtil.getSystemProperty("ro.tranos.type", "itel").contains("itel");
    public static final boolean isHiosOrItel = isHios || isItel;
    public static int displayMode = 0;
    public static boolean enabled = true;


    private static int waterfallEdgeSize = 0;
    private static boolean hasWaterfallEdge = false;
    /**
     * Hours-minutes-seconds format string, loaded from resources on the first call to either
     * duration formatter and reused by both after that.
     */
    private static String timeFormat = null;
    /**
     * Joins the strings with newline separators and gives each one its own colour and pixel text
     * size; the colour and size arrays are indexed in step with info, so they must be at least as
     * long. For {"ab","c"} the text is "ab\nc" with spans over 0–2 and 3–4, and the newline itself
     * is left unstyled.
     */
    public static SpannableStringBuilder buildColoredSpans(String[] info, int[] WARN_INFO_COLOR, int[] WARN_INFO_TEXTSIZE) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int start = 0;
        for (int i = 0; i < info.length; i++) {
            sb.append(info[i]);
            sb.setSpan(new ForegroundColorSpan(WARN_INFO_COLOR[i]), start,
                    (start + info[i].length()), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(new AbsoluteSizeSpan(WARN_INFO_TEXTSIZE[i], false), start,
                    (start + info[i].length()), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // Adding the string length, plus one for each separator, keeps start at the offset
            // where the next string begins.
            start += info[i].length();
            if (i != info.length - 1) {
                sb.append('\n');
                start += 1;
            }
        }
        return sb;
    }

    /**
     * Uses the application context, so it works without an activity; it returns false when the
     * keyguard service is unavailable.
     */
    public static boolean isKeyguardLocked() {
        KeyguardManager km = (KeyguardManager) RecorderApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        return (km != null && km.isKeyguardLocked());
    }

    /**
     * Looks up the framework dimension by name. An id of 0 means the device defines none, so the
     * size keeps its previous value; any exception resets both fields to "no edge".
     */
    public static void initWaterfallEdge(Context mContext) {
        try {
            int displayLeftEdgeHeightId = mContext.getResources()
                    .getIdentifier("waterfall_display_left_edge_size", "dimen", "android");
            if (displayLeftEdgeHeightId > 0) {
                waterfallEdgeSize = mContext.getResources().getDimensionPixelSize(displayLeftEdgeHeightId);
            }
            hasWaterfallEdge = waterfallEdgeSize > 0;
        } catch (Exception e) {
            hasWaterfallEdge = false;
            waterfallEdgeSize = 0;
        }
    }

    public static boolean isDialogShowing(Dialog d) {
        return d != null && d.isShowing();
    }

    /**
     * Uses an absolute tolerance of 1e-6, which suits values near unit scale; from 16 upward the
     * spacing between floats exceeds it, so only exact equality passes.
     */
    public static boolean floatEquals(float f1, float f2) {
        return Math.abs(f1 - f2) < 0.000001f;
    }

    /**
     * True if any of the four low-memory build properties is set to "1".
     */
    private static boolean isGoDevice() {
        return isPropertyOne("ro.os_go.support")
                || isPropertyOne("ro.os_1g_go.support")
                || isPropertyOne("ro.os_2g_go.support")
                || isPropertyOne("ro.os_3g_go.support");
    }

    /**
     * Reports a call if the default telephony service shows off-hook or ringing, if the "phone1"
     * service does the same, or if the audio mode is in-communication. Any exception, including a
     * null audio manager reached after both telephony checks fail, yields false.
     */
    public static boolean isInCall(Context context) {
        TelephonyManager telephonyManager = null;
        TelephonyManager sub1TelephonyManager = null;
        AudioManager am = null;
        try {
            telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            sub1TelephonyManager = (TelephonyManager ) context.getApplicationContext().getSystemService("phone1");
            am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            return isInCallOrRinging(telephonyManager) || isPhoneCallActive(sub1TelephonyManager)
                    || am.getMode() == AudioManager.MODE_IN_COMMUNICATION;
        } catch (Exception e) {
            Log.d("permission_info", "isInCallState: "+e);
            return false;
        }
    }

    /**
     * Reading any extra forces the extras bundle to be unparcelled. An intent whose extras cannot
     * be read throws at that point, and the catch reports it as invalid; the key and the default
     * are irrelevant.
     */
    public static boolean isInvalidIntent(Intent intent) {
        boolean intentIsInvalid = false;
        try {
            intent.getIntExtra("test_key", -1);
        } catch (RuntimeException exception) {
            intentIsInvalid = true;
            Log.e("Utils", "intent probly  intent is:" + intent, exception);
        }
        return intentIsInvalid;
    }

    public static boolean isTabletDevice() {
        // Reads a boolean resource, so the answer depends on which resource qualifiers match the
        // device.
        return RecorderApplication.getAppContext().getResources().getBoolean(R.bool.is_tablet);
    }

    public static boolean isLiteVersion() {
        return isGoDevice();
    }

    /**
     * Compares only the night bits of uiMode and ignores the other mode bits.
     */
    public static boolean isDarkTheme(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Stays false until the guide dialog stores its accepted key in the default shared
     * preferences.
     */
    public static boolean isPermissionGuideAccepted() {
        return PreferenceManager.getDefaultSharedPreferences(RecorderApplication.getAppContext())
                .getBoolean(RecordPerGuideDialog.KEY_ACCEPTED, false);
    }

    /**
     * A new recording needs a free microphone, no call and room on storage; otherwise the reason is
     * shown as a toast.
     */
    public static boolean canStartRecording(Activity activity) {
        RecordingEngine.RecordingResult state = getRecorderState();
        if (state != RecordingEngine.RecordingResult.NO_ERROR) {
            showRecorderStateError(state);
            return false;
        }
        return true;
    }

    public static boolean isItelOrGo() {
        return isItel || isGoDevice();
    }

    /**
     * Exceptions from the platform query are swallowed and treated as "not a monkey run".
     */
    public static boolean isMonkeyRunning() {
        boolean isMonkey = false;
        try {
            isMonkey = ActivityManager.isUserAMonkey();
        } catch (Exception e) {
        }
        return isMonkey;
    }

    public static boolean isFoldDevice() {
        return RecorderApplication.getAppContext().getResources().getBoolean(R.bool.is_fold);
    }

    /**
     * Checks for one of two packages, chosen by whether the server-side OS version is at least 14;
     * the result is true when that package is not installed.
     */
    public static boolean isCallAppAbsent() {
        if (ServerConfigUtil.getInstance().getOsVersion() >= 14.0f) {
            return !isPackageInstalled("com.transsion.smartpanel");
        } else {
            return !isPackageInstalled("com.transsion.videocallenhancer");
        }

    }

    public static boolean isAudioSourceActive(int audioSource) {
        TranAudioSystem audioSystem = new TranAudioSystem();
        return audioSystem.isSourceActive(audioSource);
    }

    /**
     * A missing property falls back to "0", so only a value of exactly "1" counts.
     */
    public static boolean isPropertyOne(String key) {
        return "1".equals(SystemPropertyUtil.getSystemProperty(key, "0"));
    }

    public static Boolean isThunderbackWindow2(Context context) {
        Configuration Config = context.getApplicationContext().getResources().getConfiguration();
        TranWindowConfiguration mWindowConfiguration = new TranWindowConfiguration();
        return mWindowConfiguration.isThunderbackWindow(Config);
    }


    /**
     * Request code for the notification permission. It differs from REQUEST_PERMISSION so the two
     * results can be told apart.
     */
    private final static int REQUEST_PERMISSION_NOTIFICATION = 201;

    /**
     * Used by the delayed path of checkAndRequestPermissions; its results come back under
     * REQUEST_PERMISSION.
     */
    private static void requestPermissionsSafely(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, REQUEST_PERMISSION);
    }

    /**
     * Only logs the client session id of each non-null configuration; a null list is ignored.
     */
    public static void logAudioConfigurations(List<AudioRecordingConfiguration> configs) {
        if (configs != null) {
            for (AudioRecordingConfiguration config : configs) {
                if (config == null) {
                    continue;
                }
                int clientSessionId = config.getClientAudioSessionId();
                Log.d("Utils", "getClientAudioSessionId = " + clientSessionId);
            }
        }
    }

    /**
     * Rounds milliseconds to the nearest second before splitting, so 3,599,500 ms becomes 3600 s,
     * then 60 min, then 1 h 0 min 0 s. The format receives hours, minutes and seconds in that
     * order.
     */
    public static String formatDuration(final Context context, final int millis) {
        if (TextUtils.isEmpty(timeFormat)) {
            timeFormat = context.getResources().getString(R.string.long_hms_format);
        }
        int seconds = Math.round(millis / 1000f);
        int minutes = 0;
        int hours = 0;
        // Seconds and minutes are split only when they exceed 59, so values under a minute or an
        // hour pass through unchanged.
        if (seconds > 59) {
            minutes = seconds / 60;
            seconds = seconds % 60;
        }
        if (minutes > 59) {
            hours = minutes / 60;
            minutes = minutes % 60;
        }
        return String.format(timeFormat, hours, minutes, seconds);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Does nothing unless both the view and its parent layout are given.
     */
    public static void releaseLottieView(LottieAnimationView animationView, ViewGroup dialogLottieLayout) {
        if (animationView != null && dialogLottieLayout != null) {
            // Cancelling first stops the animation from drawing frames while its image bitmaps are
            // being recycled.
            animationView.cancelAnimation();
            LottieComposition composition = animationView.getComposition();
            if (composition != null) {
                Map<String, LottieImageAsset> assumeImages = composition.getImages();
                if (assumeImages != null) {
                    for (String key : assumeImages.keySet()) {
                        // Setting each image asset to null returns the bitmap it held, and that
                        // bitmap is then recycled; doing this for every key frees all of the
                        // composition's asset bitmaps.
                        Bitmap bitmapOld = animationView.updateBitmap(key, null);
                        recycleBitmap(bitmapOld);
                    }
                }
            }
            dialogLottieLayout.removeView(animationView);
            animationView.invalidate();
        }
    }

    /**
     * Resolves a theme attribute to the resource id it references in this context's theme; an
     * unset attribute or any exception gives 0. The finally block recycles the TypedArray on every
     * path, including the early return.
     */
    public static int getThemeResourceId(Context context, int resId) {

        TypedArray typedArray = null;
        try {
            int[] attrs = new int[]{resId};
            typedArray = context.obtainStyledAttributes(attrs);
            return typedArray.getResourceId(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
        return 0;
    }

    public static final int REQUEST_PERMISSION = 200;

    public static void showMicPermissionDialog(Context context) {
        DialogHelper.showPermissionDialog(context,
                R.string.audio_permission_deny,
                R.string.audio_permission_message,
                R.string.audio_permission_set, false);
    }

    /**
     * Call recording and local recording show different title, message and button texts.
     */
    public static void showPhoneStatePermissionDialog(Context context, boolean isCallRecording) {
        if (isCallRecording) {
            DialogHelper.showPermissionDialog(context,
                    R.string.phone_state_permission_deny,
                    R.string.phone_state_permission_message,
                    R.string.phone_state_permission_message2, false);
        } else {
            DialogHelper.showPermissionDialog(context, 2131886091,
                    R.string.phone_state_permission_message_local,
                    2131886092, false);
        }
    }

    /**
     * The attribute must resolve to a colour resource, because the same id is used as the window
     * background drawable and for the navigation bar colour.
     */
    public static void applyWindowTheme(Activity activity) {
        Window window = activity.getWindow();
        int currentTheme = RecorderUtils.getThemeResourceId(activity, R.attr.tran_window_background);
        window.setBackgroundDrawableResource(currentTheme);
        window.setNavigationBarColor(activity.getColor(currentTheme));
    }

    public static void showStoragePermissionDialog(Context context) {
        DialogHelper.showPermissionDialog(context, R.string.storage_permission_tip,
                R.string.storage_permission_message,
                R.string.storage_permission_settings, false);
    }

    public static void showAllFilesPermissionDialog(Context context) {
        DialogHelper.showPermissionDialog(context, R.string.all_files_permission_tip,
                R.string.all_files_permission_message,
                R.string.all_files_permission_settings, false);
    }

    public static File[] buildExternalAppDirs(String packageName) {
        return TranEnvironment.buildExternalStorageAppDataDirs(packageName);
    }

    /**
     * Off-hook and ringing count as a call. Idle does not, and neither does a null manager.
     */
    private static boolean isInCallOrRinging(TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return false;
        }
        final int state = telephonyManager.getCallState();
        return state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING;
    }

    /**
     * Requests only the permissions still missing: audio recording, phone state and, from Android
     * 13 on, media audio, in that order. Returns false without a request when nothing is missing,
     * and true once a request is issued or scheduled; with a handler, the request is posted after
     * 120 ms.
     */
    public static boolean checkAndRequestPermissions(Activity activity, Handler handler) {
        String[] permissions;

        Log.v("permission_info", "checkAndBuildPermissions start");
        int requestCount = 0;

        boolean checkAudioResult = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
        if (checkAudioResult) {
            requestCount++;
        } else {
            Log.v("permission_info", "Manifest.permission.RECORD_AUDIO PERMISSION_GRANTED");
        }
        boolean checkPhoneStateResult = activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
        if (checkPhoneStateResult) {
            requestCount++;
        } else {
            Log.v("permission_info", "Manifest.permission.READ_PHONE_STATE PERMISSION_GRANTED");
        }
        boolean checkMediaAudioResult = false;
        if (SystemUtils.isAndroid13OrLater()
                && activity.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            checkMediaAudioResult = true;
            requestCount++;
        } else {
            Log.v("permission_info", "Manifest.permission.READ_MEDIA_AUDIO end");
        }

        if (!checkAudioResult && !checkPhoneStateResult && !checkMediaAudioResult) {
            Log.v("permission_info", "checkAndBuildPermissions has all");
            return false;
        }

        // The array is sized by requestCount, so it holds exactly the missing permissions.
        // Example: on Android 13 with audio granted and the other two missing, the count is 2 and
        // the array is {READ_PHONE_STATE, READ_MEDIA_AUDIO}.
        permissions = new String[requestCount];

        int i = 0;
        if (checkAudioResult) {
            permissions[i++] = Manifest.permission.RECORD_AUDIO;
        }
        if (checkPhoneStateResult) {
            permissions[i++] = Manifest.permission.READ_PHONE_STATE;
        }
        if (SystemUtils.isAndroid13OrLater() && checkMediaAudioResult) {
            // Media audio is always the last entry, so the index is not advanced.
            permissions[i] = Manifest.permission.READ_MEDIA_AUDIO;
        }

        if (handler == null) {
            activity.requestPermissions(permissions, REQUEST_PERMISSION);
        } else {
            final String[] filterPermission = permissions;
            handler.postDelayed(() -> {
                requestPermissionsSafely(activity, filterPermission);
            }, 120);
        }

        Log.v("permission_info", "checkAndBuildPermissions end: requestPermissions");
        return true;
    }

    private static boolean isPhoneCallActive(TelephonyManager tm) {
        if (tm == null) {
            return false;
        }
        int state = tm.getCallState();
        return state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING;
    }

    /**
     * An unknown package throws NameNotFoundException, which leaves packageInfo null and the
     * result false.
     */
    private static boolean isPackageInstalled(String packageName) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = RecorderApplication.getAppContext().getPackageManager();
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * NO_ERROR, and any value not listed, shows nothing.
     */
    public static void showRecorderStateError(RecordingEngine.RecordingResult recordingResult) {
        switch (recordingResult) {
            case MIC_IS_USING:
                ToastUtils.showToast(R.string.mic_is_used);
                break;
            case IS_IN_CALLING:
                ToastUtils.showToast(R.string.phone_is_in_call);
                break;
            case NO_ENOUGH_SPACE:
                ToastUtils.showToast(R.string.nospace_startrecord);
                break;
            default:
                break;
        }
    }

    /**
     * Below Android 13 the notification permission is not requested at runtime, so it counts as
     * granted. When it is missing, this starts a request with code 201 and returns false; the
     * outcome arrives later in the activity's permission callback.
     */
    public static boolean checkNotificationPermission(Activity activity) {
        if (!SystemUtils.isAndroid13OrLater()) {
            return true;
        }
        final boolean hasPermission = activity.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            return true;
        }
        String[] REQUEST_PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS};
        activity.requestPermissions(REQUEST_PERMISSIONS, REQUEST_PERMISSION_NOTIFICATION);
        return false;
    }

    public static void showToastById(Context context, int stringID, int duration) {
        showToast(context, context.getString(stringID), duration);
    }

    /**
     * Below Android 13 this permission does not exist, so it is treated as granted.
     */
    private static boolean hasMediaAudioPermission(Context context) {
        if (!SystemUtils.isAndroid13OrLater()) {
            return true;
        }
        return context.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Toasts are dropped while the keyguard is locked.
     */
    public static void showToast(Context context, String str, int duration) {
        if(!isKeyguardLocked()){
            Toast.makeText(context, str, duration).show();
        }
    }

    /**
     * Checks, in order, whether the microphone is busy, whether a call is in progress and whether
     * the save path has free space, and returns the first problem found.
     */
    public static RecordingEngine.RecordingResult getRecorderState(){
        AudioManager am;
        List<AudioRecordingConfiguration> configs = null;

        am = (AudioManager) RecorderApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        // On devices with any of these framework features the active recordings are not queried
        if (FrameworkProvider.getInstance().isSupported(1) ||
                FrameworkProvider.getInstance().isSupported(5) ||
                FrameworkProvider.getInstance().isSupported(6)){
        }else {
            configs = am.getActiveRecordingConfigurations();
        }
        // Only an empty, non-null list of active recordings lets the call and storage checks run;
        // any other list is logged and reported as MIC_IS_USING.
        if ((configs != null) && configs.isEmpty()) {
            if (isInCall(RecorderApplication.getAppContext())) {
                return RecordingEngine.RecordingResult.IS_IN_CALLING;
            }

            String savePath = RecordFormatUtils.getSavePath(RecorderApplication.getAppContext());
            if (!StoragePaths.hasSpaceForRecording(RecorderApplication.getAppContext(), savePath) ) {
                return RecordingEngine.RecordingResult.NO_ENOUGH_SPACE;
            }

            return RecordingEngine.RecordingResult.NO_ERROR;
        } else {
            logAudioConfigurations(configs);
            return RecordingEngine.RecordingResult.MIC_IS_USING;
        }
    }

    /**
     * Returns each distinct forbidden character found, sorted in string order because of the
     * TreeSet. For "a/b/c.d" the matches are "/", "/" and ".", and the result is "./".
     */
    public static String collectIllegalChars(String text) {
        Set<String> illegalCharSet = new TreeSet<>();
        illegalCharSet.clear();
        // After Java and regex unescaping, the class matches slash, backslash, dot, angle
        // brackets, colon, asterisk, question mark, comma, pipe, hash, exclamation mark, double
        // quote, newline and tab.
        String pattern = "[/\\\\\\\\.<>:*?,|.#!\\\"\\n\\t]";
        Pattern pat = Pattern.compile(pattern);
        Matcher mat = pat.matcher(text);
        StringBuffer sb = new StringBuffer();
        boolean result = mat.find();
        while (result) {
            illegalCharSet.add(mat.group());
            result = mat.find();
        }
        for (String temp : illegalCharSet) {
            sb.append(temp);
        }
        return sb.toString();
    }

    /**
     * applyDimension returns a float and the cast truncates it: 3 dp at density 1.5 is 4.5, which
     * gives 4.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Appends the MediaStore id to the external video collection when isShowVideo is set, and to
     * the external audio collection otherwise.
     */
    public static Uri getMediaUri(long mMediaId, boolean isShowVideo) {
        return isShowVideo ? ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mMediaId) :
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mMediaId);
    }

    /**
     * Null entries and dialogs that are not showing are skipped.
     */
    public static void dismissDialogs(Dialog... dialogs) {
        for (Dialog dlg : dialogs) {
            if (isDialogShowing(dlg)) {
                dlg.dismiss();
            }
        }
    }

    public static String removeIllegalChars(String text) {
        String pattern = "[/\\\\\\\\.<>:*?,|.#!\\\"\\n\\t]";
        Pattern pat = Pattern.compile(pattern);
        Matcher mat = pat.matcher(text);
        StringBuffer sb = new StringBuffer();
        boolean result = mat.find();
        while (result) {
            sb.append(mat.group());
            result = mat.find();
        }
        return sb.toString();
    }

    /**
     * Returns the duration metadata in milliseconds. A null uri gives 0, and so does a failure to
     * open the source or a missing duration entry, because Long.parseLong throws on null.
     */
    public static long getMediaDuration(Uri uri){
        if (uri == null){
            return 0;
        }
        try {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(RecorderApplication.getAppContext(), uri);
            String duration =  retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retr.close();
            return Long.parseLong(duration);
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap, so a vector resource
     * can be used where a bitmap is needed. The drawable must resolve and have a positive
     * intrinsic width and height.
     */
    public static Bitmap getVectorBitmap(Context context, int resId) {
        Drawable drawable = AppCompatResources.getDrawable(context, resId);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The same lookup as getThemeResourceId, but the attribute is read as a colour; the result is
     * 0 when the attribute is unset or an error occurs.
     */
    public static int getThemeColor(Context context, int resId) {

        TypedArray typedArray = null;
        try {
            int[] attrs = new int[]{resId};
            typedArray = context.obtainStyledAttributes(attrs);
            return typedArray.getColor(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
        return 0;
    }
    /**
     * 测试是否拥有“所有文件访问权限”。
     *
     * @return 是否拥有“所有文件访问权限”。
     */
    public static boolean hasAllFilesAccess() {
        return Environment.isExternalStorageManager();
    }

    /**
     * Takes whole seconds, not milliseconds: 3725 s splits into 62 min 5 s, then into 1 h 2 min 5
     * s. It shares the cached format with formatDuration.
     */
    public static String formatDurationLong(Context context,long duration) {
        if(TextUtils.isEmpty(timeFormat)){
            timeFormat =  context.getResources().getString(R.string.long_hms_format);
        }
        long hours;
        long minutes;
        long seconds;
        minutes =0;
        if(duration >= 60 ){
            minutes = duration / 60;
            duration %= 60;
        }
        hours =0;
        if(minutes >= 60){
            hours = minutes / 60;
            minutes %= 60;
        }
        seconds = duration;
        return String.format(timeFormat,hours,minutes,seconds);
    }

    /**
     * Reads the attribute as a dimension in whole pixels, with 0 when it is unset or an error
     * occurs; the TypedArray is recycled in every case.
     */
    public static int getThemeDimensionPixelSize(Context context, int resId) {

        TypedArray typedArray = null;
        try {
            int[] attrs = new int[]{resId};
            typedArray = context.obtainStyledAttributes(attrs);
            return typedArray.getDimensionPixelSize(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
        return 0;
    }

    /**
     * 去掉文件名的扩展名
     *
     * @param fileName 文件名
     * @return 不含扩展名的文件名
     */
    public static String getFileNameWithoutExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        // Cuts at the last dot: "a.b.mp3" gives "a.b", ".nomedia" gives an empty name because the
        // dot is first, and a name without a dot comes back unchanged.
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex >= 0) {
            if (dotIndex > 0) {
                fileName = fileName.substring(0, dotIndex);
            } else {
                fileName = "";
            }
        }
        return fileName;
    }

    /**
     * 测试是否拥有所有必需的权限。
     *
     * @param context 当前 context。
     * @return 是否拥有所有必需的权限。
     */
    public static boolean hasMustPermissions(Context context) {
        // All four must be granted. All-files access is not among the runtime permissions
        // requested by checkAndRequestPermissions, because it is granted from system settings.
        boolean hasPermissionAudio = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean hasPermissionAllFiles = hasAllFilesAccess();
        boolean hasPermissionReadPhoneState = (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        boolean hasPermissionReadMediaAudio = hasMediaAudioPermission(context);
        boolean hasPermissionAll = hasPermissionAudio && hasPermissionAllFiles &&
                hasPermissionReadPhoneState && hasPermissionReadMediaAudio;
        Log.d("permission_info","hasMustPermissions="+hasPermissionAll);
        return hasPermissionAll;
    }

    /**
     * @param originalText 原始的文本
     * @param compareText 需要比对并高亮的字串
     * @param color 高亮的颜色
     *
     * @return 返回比对后的 SpannableString
     */
    public static SpannableString highlightText(String originalText, String compareText, int color) {
        if (TextUtils.isEmpty(originalText) || TextUtils.isEmpty(compareText)) {
            return null;
        }
        // 创建 SpannableString
        SpannableString spannableString = new SpannableString(originalText);

        // 循环，直至找到所有目标字串
        int startIndex = 0;
        // Matches do not overlap, because the search resumes at the end of the previous one: "aaa"
        // with "aa" highlights only 0 to 2. Case is ignored, as in the search that found the text.
        String lowerText = originalText.toLowerCase();
        String lowerCompare = compareText.toLowerCase();
        while (true) {
            startIndex = lowerText.indexOf(lowerCompare, startIndex);
            if (startIndex == -1) break;

            // The end offset uses compareText's length. A failure from setSpan is logged and only
            // that match is skipped, so later matches are still tried.
            int endIndex = startIndex + compareText.length();
            try {
                spannableString.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                Log.d("Utils", "" + e);
            }

            // Stops once a match reaches the end of the text, since no further match can start
            // there.
            if (endIndex >= originalText.length()) {
                break;
            }
            startIndex = endIndex;
        }

        return spannableString;
    }

    /**
     * 计算MD5哈希值
     */
    public static String md5(String string) {
        // Null or empty input returns null instead of a hash.
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
            BigInteger bi = new BigInteger(1, hash);
            // BigInteger prints without leading zeros, so a digest that starts with zero bits
            // yields fewer than 32 hex digits. The input bytes come from the platform default
            // charset.
            return bi.toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 传入的key获取系统属性值
     */
    public static String getSystemPropertyOrThrow(String key, String def) throws IllegalArgumentException {
        return TranSystemProperties.get(key, def);
    }

    /**
     * 被除数折半
     */
    public static float halve(float dividend) {
        return dividend / 2;
    }

    public static float getFloatResource(int resId) {
        try {
            TypedValue typedValue = new TypedValue();
            Resources resources = RecorderApplication.getAppContext().getResources();
            // Passing true resolves resource references before the value is read; any lookup
            // failure returns 0.
            resources.getValue(resId, typedValue, true);
            return typedValue.getFloat();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return 0f;
    }

    /**
     * Resolves the attribute to a resource id, then reads that resource as a float. An unset
     * attribute gives id 0, whose lookup fails inside getFloatResource and returns 0.
     */
    public static float getThemeFloat(Context context, int resId) {
        try {
            int resourceId = getThemeResourceId(context, resId);
            return getFloatResource(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0f;
    }

    /**
     * 获取系统版本
     *
     * @return 返回系统版本
     */
    public static String getOsVersion() {
        // Prefers the first version property. When it is unset, the second property's value serves
        // as the default, and an empty string is returned when both are unset.
        return getSystemProperty("ro.tranos.version", getSystemProperty("ro.os_product.version", ""));
    }

    /**
     * 获取手机系统属性值
     *
     * @param key    属性名
     * @param defValue 默认值
     * @return 属性值
     */
    public static String getSystemProperty(String key, String defValue) {
        return TranSystemProperties.get(key, defValue);
    }
}
