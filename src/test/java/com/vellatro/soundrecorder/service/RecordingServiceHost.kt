package com.vellatro.soundrecorder.service

import android.app.Application
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The system's part in starting the recording service: each start the app made goes to one service instance. */
class RecordingServiceHost(private val app: Application) {
    var controller: ServiceController<RecordingService>? = null
        private set
    private var startId = 0

    /** Hands the app's next start of the service over, as the system does; false when it started none. */
    fun deliver(): Boolean {
        // Drains started services until one targets the recording service; other starts are
        // dropped along the way.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.component?.className == RecordingService::class.java.name } ?: return false
        // The service is created on the first delivery only; later starts go to that same
        // instance.
        val c = controller ?: Robolectric.buildService(RecordingService::class.java, intent).create().also { controller = it }
        // Start ids count up from 1, one per delivery.
        c.withIntent(intent).startCommand(0, ++startId)
        return true
    }
}
