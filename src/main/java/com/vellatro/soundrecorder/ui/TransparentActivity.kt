/*
 * Decides, after any needed keyguard dismissal, which recorder activity to start. An is_land_type
 * intent always asks the keyguard to dismiss. Otherwise the activity is started at once when
 * permissions are granted, and a dismissal is requested when they are missing. A successful
 * dismissal launches with true. An error launches based on whether the device is still locked. A
 * cancel within 500 ms of the request recreates the activity, and a later cancel finishes it.
 * requestTimeMillis is shared by both request paths.
 */
package com.vellatro.soundrecorder.ui

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.vellatro.soundrecorder.RecorderActivity
import com.vellatro.soundrecorder.RecorderApplication
import com.vellatro.soundrecorder.widget.WidgetThemeHelper
import app.util.RecorderUtils

class TransparentActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TransparentActivity"
    }

    /**
     * This is stamped right before each requestDismissKeyguard and read in onDismissCancelled to
     * time the cancel.
     */
    private var requestTimeMillis = 0L

    override fun onCreate(bundle: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(bundle)
        if (intent.getBooleanExtra("is_land_type", false)) {
            requestKeyguardDismiss()
            // The activity stays open until one of the dismiss callbacks launches or finishes it.
            return
        } else {
            val hasPermissions =
                RecorderUtils.hasMustPermissions(RecorderApplication.getContext())
            if (hasPermissions) {
                // With permissions granted, no dismissal is requested; the launch uses false,
                // which adds no launcher flags and only calls finish().
                startRecorderActivity(false)
            } else {
                val keyguardManager =
                    getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                Log.d(TAG, "isLocked=${keyguardManager.isDeviceLocked}")
                val callback = object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissError() {
                        val isLocked = keyguardManager.isDeviceLocked
                        Log.d(TAG, "onDismissError: isLocked=$isLocked")
                        // On error this path still launches, passing true if the device is now
                        // unlocked and false if it is still locked.
                        startRecorderActivity(!isLocked)
                    }

                    override fun onDismissSucceeded() {
                        Log.d(TAG, "onDismissSucceeded")
                        startRecorderActivity(true)
                    }

                    override fun onDismissCancelled() {
                        // A cancel 200 ms after the request recreates the activity, and recreate
                        // reruns onCreate and requests again; a cancel after 800 ms finishes.
                        if (System.currentTimeMillis() - requestTimeMillis > 500) {
                            Log.d(TAG, "onDismissCancelled normal")
                            finish()
                        } else {
                            Log.d(TAG, "onDismissCancelled exception")
                            recreate()
                        }
                    }
                }
                requestTimeMillis = System.currentTimeMillis()
                keyguardManager.requestDismissKeyguard(this@TransparentActivity, callback)
            }
        }
    }

    private fun requestKeyguardDismiss() {
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        Log.d(TAG, "isLandIntent, isLocked=" + keyguardManager.isDeviceLocked)
        val callback = object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissError() {
                val isLocked = keyguardManager.isDeviceLocked
                Log.d(TAG, "onDismissError")
                // Unlike the permission path, an error while still locked finishes here without
                // launching anything.
                if (!isLocked) {
                    startRecorderActivity(true)
                } else {
                    finish()
                }
            }

            override fun onDismissSucceeded() {
                Log.d(TAG, "onDismissSucceeded")
                startRecorderActivity(true)
            }

            override fun onDismissCancelled() {
                if (System.currentTimeMillis() - requestTimeMillis > 500) {
                    Log.d(TAG, "onDismissCancelled normal")
                    finish()
                } else {
                    Log.d(TAG, "onDismissCancelled exception")
                    recreate()
                }
            }
        }
        requestTimeMillis = System.currentTimeMillis()
        keyguardManager.requestDismissKeyguard(this@TransparentActivity, callback)
    }

    private fun startRecorderActivity(result: Boolean) {
        // This global flag is set before every launch from this trampoline.
        RecorderApplication.launchFromWidget = true
        val intent: Intent =
            Intent(
                this@TransparentActivity,
                WidgetThemeHelper.selectByFlag<Class<*>>(result, RecorderActivity::class.java, KeyguardActivity::class.java)
            )
        // With true, the launch looks like a launcher start, in a new task with CLEAR_TOP.
        if (result) {
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        this@TransparentActivity.startActivity(intent)
        // With true, finishAndRemoveTask also removes this activity's task, while false only
        // finishes the activity.
        if (result) {
            finishAndRemoveTask()
        } else {
            finish()
        }
    }
}
