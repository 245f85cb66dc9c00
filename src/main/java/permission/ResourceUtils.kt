package permission

import android.app.WindowConfiguration
import android.content.Context

/**
 * Window facts the screen helpers ask for.
 */
object ResourceUtils {
    /** Whether the app shows in split screen (the multi-window windowing mode). */
    fun isMultiWindow(context: Context): Boolean =
        context.resources.configuration.windowConfiguration.windowingMode ==
            WindowConfiguration.WINDOWING_MODE_MULTI_WINDOW
}
