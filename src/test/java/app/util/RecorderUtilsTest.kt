/*
 * Checks RecorderUtils duration formats and file-name helpers.
 */
package app.util

import org.robolectric.RuntimeEnvironment
import com.vellatro.soundrecorder.RecorderApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecorderUtilsTest {
    private val app = RuntimeEnvironment.getApplication() as RecorderApplication

    @Test
    fun durationsRoundToSecondsAndSplitIntoHours() {
        // formatDuration takes milliseconds and rounds 59 500 up to one minute; formatDurationLong
        // takes seconds (3725 = 1:02:05).
        assertEquals("0:01:00", RecorderUtils.formatDuration(app, 59_500))
        assertEquals("1:00:01", RecorderUtils.formatDuration(app, 3_601_000))
        assertEquals("1:02:05", RecorderUtils.formatDurationLong(app, 3725))
    }

    @Test
    fun namesLoseOnlyTheLastExtensionAndIllegalCharsAreCollectedOnce() {
        assertEquals("a.b", RecorderUtils.getFileNameWithoutExtension("a.b.mp3"))
        // Only the last dot starts the extension, so a bare extension leaves an empty name.
        assertEquals("", RecorderUtils.getFileNameWithoutExtension(".mp3"))
        assertEquals("name", RecorderUtils.getFileNameWithoutExtension("name"))
        // Repeated / and . are collected once; the expected . / ? is not their order of
        // appearance.
        assertEquals("./?", RecorderUtils.collectIllegalChars("a/b.c?d/e."))
    }
}
