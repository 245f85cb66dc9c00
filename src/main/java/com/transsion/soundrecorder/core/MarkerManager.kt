/*
 * Keeps recording markers as millisecond times in a map keyed by their 100 ms slot, so each slot
 * holds at most one marker and the values iterate in time order. tryAddMarker allows at most 100
 * markers and requires a 1000 ms gap to both neighbours before storing. loadMarkers and
 * saveMarkers move the list through RecordItemUtils.
 */
package com.transsion.soundrecorder.core

import android.content.Context
import com.transsion.soundrecorder.R
import app.recording.RecordItemUtils
import toast.ToastUtils
import app.util.RecorderUtils
import java.util.TreeMap

class MarkerManager {

    companion object {
        private val instanceHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MarkerManager() }

        /**
         * A second, separate instance with its own map; AmplitudeCache reads markers from this
         * one.
         */
        private val storageHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MarkerManager() }

        fun getInstance(): MarkerManager {
            return instanceHolder.value
        }

        @JvmStatic
        fun getStorage(): MarkerManager {
            return storageHolder.value
        }

    }

    private val tagMap = TreeMap<Int, Int>()

    fun addMarker(time: Int) {
        tagMap[time / 100] = time
    }

    fun tryAddMarker(time: Int, context: Context): Boolean {

        // at most 100 markers
        if (count() > 99) {
            RecorderUtils.showToast(context, context.getString(R.string.max_marker_limit), RecorderUtils.displayMode)
            return false
        }

        if (tagMap.isEmpty()) {
            addMarker(time)
            return true
        }

        // Starts 1000 ms below zero, so a marker at time 0 or later passes the gap check with no
        // predecessor. Example with markers at 2000 and 5000: 3500 fits between them with 1500 on
        // each side; 4500 fails because it is 500 before 5000; 6200 passes the check after the
        // loop.
        var previousTime = -1000

        // a new marker must keep at least 1000 ms from its neighbours
        tagMap.values.forEach {
            if (previousTime <= time && time < it) {
                if (time - previousTime >= 1000 && it - time >= 1000) {
                    addMarker(time)
                    return true
                }
            }
            previousTime = it
        }

        if (time - previousTime >= 1000) {
            addMarker(time)
            return true
        }

        ToastUtils.showToast(R.string.marker_interval_hint)

        return false
    }

    fun count(): Int {
        return tagMap.size
    }

    fun getMarkerList(): ArrayList<Int> {
        return ArrayList(tagMap.values)
    }

    /**
     * Takes a slot index (ms / 100), not milliseconds, unlike addMarker and removeMarker.
     */
    fun hasMarker(time: Int): Boolean {
        return tagMap.containsKey(time)
    }

    fun loadMarkers(context: Context, fromPath: String?) {
        clear()
        RecordItemUtils.getTags(context, fromPath).forEach {
            addMarker(it)
        }
    }

    fun removeMarker(time: Int) {
        tagMap.remove(time / 100)
    }

    fun clear() {
        tagMap.clear()
    }

    fun saveMarkers(context: Context, toPath: String?, removeAfterSaving: Boolean) {
        RecordItemUtils.saveTags(context, toPath, getMarkerList())
        if (removeAfterSaving) {
            clear()
        }
    }

}
