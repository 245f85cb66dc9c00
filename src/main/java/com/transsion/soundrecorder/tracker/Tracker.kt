package com.transsion.soundrecorder.tracker

import android.app.ActivityManager
import android.os.Bundle
import com.transsion.privacy.MarkPointUtil

/** Analytics events of the AI summary, sent like TrackEvents' through MarkPointUtil. */
object Tracker {
    fun trackState(type: Int, state: Int) {
        send("summary_state", 611360000034L, "type" to type, "state" to state)
    }

    fun trackError(type: Int, code: Int, notes: Boolean) {
        send("summary_error", 611360000035L, "type" to type, "code" to code, "notes" to notes.toString())
    }

    fun trackSummary(duration: String, model: String, language: String, costMs: String) {
        send("summary", 611360000036L, "duration" to duration, "model" to model, "language" to language,
            "cost" to costMs)
    }

    private fun send(key: String, id: Long, vararg params: Pair<String, Any>) {
        // Events are never sent while a monkey test drives the device.
        if (ActivityManager.isUserAMonkey()) return
        val bundle = Bundle()
        params.forEach { (name, value) ->
            if (value is Int) bundle.putInt(name, value) else bundle.putString(name, value.toString())
        }
        try {
            MarkPointUtil.trackEvent(key, bundle, id)
        } catch (e: IllegalStateException) {
            // analytics not started yet (MarkPointService starts it): the event is dropped
        }
    }
}
