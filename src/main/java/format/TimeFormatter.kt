package format

import android.content.Context
import java.util.Calendar

/**
 * Formats play positions and durations given in milliseconds.
 */
object TimeFormatter {

    /**
     * "mm:ss", or "h:mm:ss" from one hour on; with shortDescription false the hour is always shown.
     */
    @JvmStatic
    @JvmOverloads
    fun format(context: Context?, ms: Int, shortDescription: Boolean = true): String {
        // Negative values count as 0. Example: 65000 gives "01:05", and 3725000 gives "1:02:05".
        val total = (ms.coerceAtLeast(0) / 1000L)
        val hours = total / 3600
        val minutes = total % 3600 / 60
        val seconds = total % 60
        return if (shortDescription && hours == 0L) String.format("%02d:%02d", minutes, seconds)
        else String.format("%d:%02d:%02d", hours, minutes, seconds)
    }

    /** True when both times (epoch milliseconds) fall on the same local calendar day. */
    @JvmStatic
    fun isSameDay(first: Long, second: Long): Boolean {
        // Uses the default time zone, so the answer depends on where the device is.
        val a = Calendar.getInstance().apply { timeInMillis = first }
        val b = Calendar.getInstance().apply { timeInMillis = second }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }
}
