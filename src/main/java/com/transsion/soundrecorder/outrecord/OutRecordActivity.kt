/*
 * Runs the outer-screen recording activity so that it can show above the lock screen. When stopped
 * while the keyguard is locked, it finishes itself rather than staying in the background.
 */
package com.transsion.soundrecorder.outrecord

import android.app.KeyguardManager
import android.os.Bundle

class OutRecordActivity : FlipRecordActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        setShowWhenLocked(false)
    }

    override fun onStop() {
        super.onStop()
        val keyguardManager = this.getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        val isScreenLock = keyguardManager.isKeyguardLocked
        if (isScreenLock) {
            finish()
        }
    }
}
