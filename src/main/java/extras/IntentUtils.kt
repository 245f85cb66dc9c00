package extras

import android.content.Intent
import com.transsion.soundrecorder.service.excerpt.ExcerptInfo

/** Reads what a start intent of ExcerptService carries. */
object IntentUtils {
    /** The extra holding the task (an ExcerptInfo) in a start intent of ExcerptService. */
    const val EXTRA_EXCERPT_INFO = "excerpt_info"

    fun getExcerptInfo(intent: Intent): ExcerptInfo? {
        return try {
            // An extra that cannot be read throws; it is treated like a missing extra or one of
            // another type.
            intent.getSerializableExtra(EXTRA_EXCERPT_INFO) as? ExcerptInfo
        } catch (e: RuntimeException) {
            null
        }
    }
}
