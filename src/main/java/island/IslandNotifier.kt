package island

import android.os.SystemClock
import com.transsion.island.sdk.IslandManager
import com.transsion.island.sdk.bean.Island
import com.transsion.island.sdk.constants.IslandType
import com.vellatro.soundrecorder.RecorderApplication

/**
 * Shows the running recording in the status island while the recorder is in the background.
 */
object IslandNotifier {
    private const val ISLAND_ID = 1

    private fun manager(): IslandManager =
        IslandManager.getInstance().apply { init(RecorderApplication.app(), false) }

    /** [timeMs]: time recorded so far; the island counts on from it, or holds it when not [isRunning]. */
    fun show(timeMs: Long, isRunning: Boolean) {
        val island = Island()
        // A fixed id, so each show() replaces the island and cancel() removes it.
        island.id = ISLAND_ID
        island.showType = IslandType.SHOW_TYPE_RESIDENT
        island.sourceType = IslandType.SOURCE_TYPE_SOUND_RECORDING
        // Example: 90000 ms recorded puts the start 90 s back, so the island reads 1:30.
        island.startActionTime = SystemClock.elapsedRealtime() - timeMs
        island.timeState = if (isRunning) IslandType.TIME_STATE_STARTED else IslandType.TIME_STATE_PAUSED
        manager().notifyIsland(island)
    }

    fun cancel() {
        manager().cancel(ISLAND_ID)
    }
}
