/*
 * Holds one line's amplitude and a flag that updateAmplitude clears.
 */
package com.transsion.soundrecorder.secondarywidget.view

/**
 * Desc: Amplitude representation
 */
data class AudioAmplitude(
    var amplitude: Float,
    var addTag: Boolean = false,
) {
    fun updateAmplitude(amplitude: Float = 0.0f) {
        this.amplitude = amplitude
        addTag = false
    }
}
