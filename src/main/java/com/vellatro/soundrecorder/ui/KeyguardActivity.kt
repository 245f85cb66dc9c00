/*
 * Lock-screen variant of RecorderActivity. It may show above the keyguard, reports keyguard mode,
 * skips launch-action handling and unbinds the playback service when created. It finishes itself
 * when the screen turns off or system dialogs are closed, using a receiver that is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.vellatro.soundrecorder.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import com.vellatro.soundrecorder.RecorderActivity
import com.transsion.soundrecorder.service.play.AudioPlayServiceConnection

class KeyguardActivity : RecorderActivity() {

    override fun handleLaunchAction() {
        // Nothing to do on the lock screen.
    }

    override fun onCreate(bundle: Bundle?) {
        Log.d(TAG, "onCreate")
        // This allows the activity to show above the lock screen, and it is set before
        // super.onCreate runs.
        setShowWhenLocked(true)
        super.onCreate(bundle)
        AudioPlayServiceConnection.getInstance().unbindPlayService()
        // Register screen power receiver.
        val intentFilter: IntentFilter =
            IntentFilter(Intent.ACTION_SCREEN_OFF).apply {
                addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            }
        registerReceiver(closeReceiver, intentFilter)
    }

    /**
     * As a property, the receiver is created with the activity instance, so it already exists when
     * onCreate registers it even though it is declared below.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF, Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                    // Finish when the screen turns off or system dialogs are closed.
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        // Unregister screen receiver.
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "KeyguardActivity"
    }

    /**
     * Returning true tells the base RecorderActivity that it is running in keyguard mode.
     */
    override fun isKeyguardMode(): Boolean {
        return true
    }
}
