package common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {
    /**
     * True on devices with the on-device language model (system property
     * ro.aicore.offline_llm_support = 1): the speech service then only transcribes and the summary
     * is made on the device.
     */
    public static boolean isAsrOnly() {
        // Read by reflection because SystemProperties is not public API. Any failure reads as
        // false.
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Object value = properties.getMethod("get", String.class).invoke(null, "ro.aicore.offline_llm_support");
            // Only the exact string "1" counts.
            return "1".equals(value);
        } catch (Exception e) {
            return false;
        }
    }

    /** "_yyyyMMdd_HHmmss" of a creation time in seconds, to tell files of equal titles apart. */
    public static String getTimeSuffix(long createTimeSeconds) {
        // Seconds times 1000L, in long arithmetic. Local time zone; Locale.US keeps the digits
        // ASCII.
        return new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US).format(new Date(createTimeSeconds * 1000L));
    }
}
