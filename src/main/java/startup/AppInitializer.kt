package startup

import com.transsion.soundrecorder.CoroutineConfig

/**
 * Process-wide start-up settings that must be in place before the first coroutine runs; runs once.
 */
object AppInitializer {
    @Volatile
    private var done = false

    @Synchronized
    fun init() {
        if (done) return
        CoroutineConfig.configureCoroutineScheduler()
        // Set only after configuring succeeds, so a throw lets a later call try again.
        done = true
    }
}
