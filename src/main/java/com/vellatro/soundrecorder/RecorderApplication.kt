package com.vellatro.soundrecorder

import android.app.Application
import android.content.Context

/** The application; its instance is set before any content provider starts. */
class RecorderApplication : Application() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        sApp = this
    }

    companion object {
        private lateinit var sApp: RecorderApplication

        @JvmStatic
        fun app(): RecorderApplication = sApp
    }
}
