/*
 * Caches one loudness value per 100 ms slot of a recording in a single shared instance, and turns
 * a stretch of it into five display bars. recordAmplitude fills the slots as audio arrives.
 * updateBars reads them back from a given time and tags each bar whose slot holds a marker in
 * MarkerManager's storage instance.
 */
package com.transsion.soundrecorder.core

import android.util.SparseArray
import com.transsion.soundrecorder.secondarywidget.view.AudioAmplitude

class AmplitudeCache private constructor() {

    /**
     * The same five objects are reset and returned on every updateBars call.
     */
    private val bars = Array(5) { AudioAmplitude(0.01f) }

    private var lastPosition = 0L

    /**
     * Created lazily by ensureAmplitudes and dropped by reset; the keys are slot indexes (ms /
     * 100), which SparseArray keeps in ascending order.
     */
    private var amplitudes: SparseArray<AudioAmplitude>? = null

    private var lastIndex = 0

    var positionProvider: PositionProvider? = null

    fun getPosition(): Long {
        val position = positionProvider?.getPosition() ?: 0L
        lastPosition = position
        return position
    }

    interface PositionProvider {

        fun getPosition(): Long

    }

    @Synchronized
    private fun ensureAmplitudes() {
        if (amplitudes == null) {
            amplitudes = SparseArray(400)
        }
    }

    @Synchronized
    fun updateBars(time: Long): Array<AudioAmplitude> {

        ensureAmplitudes()

        bars.forEach {
            it.updateAmplitude(0.01f)
        }
        // Only times before the position last fetched by getPosition are filled; otherwise every
        // bar stays at the 0.01 floor.
        if (time < lastPosition) {
            val sparseArray = amplitudes
            sparseArray ?: return bars
            // one slot per 100 ms
            var position = (time / 100).toInt()
            for (bar in bars) {
                // Stops at the first empty slot: with slots 23 to 25 stored, time 2350 fills three
                // bars and leaves two at the floor.
                val amplitude = sparseArray.get(position) ?: break
                bar.amplitude = amplitude.amplitude
                if (MarkerManager.getStorage().hasMarker(position)) {
                    bar.addTag = true
                }
                position++
            }
        }
        return bars
    }

    @Synchronized
    fun recordAmplitude(amplitude: Float, time: Long) {

        ensureAmplitudes()

        val amplitudes = amplitudes ?: return

        val index = (time / 100).toInt()

        // keep only the loudest value within the same slot
        if (index == lastIndex) {
            val current = amplitudes.get(index)
            if (current != null) {
                if (current.amplitude >= amplitude) {
                    return
                }
            }
        }

        lastIndex = index
        // SparseArray.append with the same key as the last entry replaces it, so the louder value
        // wins; time 1250 lands in slot 12.
        amplitudes.append(index, AudioAmplitude(amplitude))

        // Above 400 slots, the 200 lowest keys (the oldest audio) are removed, leaving 201.
        if (amplitudes.size() > 400) {
            amplitudes.removeAtRange(0, 200)
        }
    }

    @Synchronized
    fun reset() {
        amplitudes?.clear()
        amplitudes = null
        lastIndex = 0
        lastPosition = 0L
    }

    companion object {

        private val instanceHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AmplitudeCache() }

        @JvmStatic
        fun getInstance(): AmplitudeCache {
            return instanceHolder.value
        }

    }

}
