package com.vellatro.soundrecorder

import androidx.lifecycle.ViewModelProvider
import helper.FastClickGuard

/** What outlives a test's application in this process: tests that reach it start and end with it reset. */
object ProcessState {
    /**
     * JvmStatic lets the Java tests call ProcessState.reset() directly.
     */
    @JvmStatic
    fun reset() {
        // lifecycle 2.4 keeps the first application in its default view-model factory; the next test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        // The tap guard's last click; the next test's clock starts over.
        FastClickGuard::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
    }
}
