package com.transsion.soundrecorder.service.play

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The system's part in binding the player service: the shared connection binds through the context it was first made with. */
object PlayServiceHost {
    fun install(): AudioPlayService {
        val connection = AudioPlayServiceConnection.getInstance()
        // The connection is a singleton bound through the context it was first made with, read
        // from its private field. The service must be registered on that context, or binding finds
        // nothing.
        val context = AudioPlayServiceConnection::class.java.getDeclaredField("applicationContext")
            .apply { isAccessible = true }.get(connection) as Application
        val service = Robolectric.buildService(AudioPlayService::class.java).create().get()
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, AudioPlayService::class.java), service.onBind(Intent()))
        return service
    }
}
