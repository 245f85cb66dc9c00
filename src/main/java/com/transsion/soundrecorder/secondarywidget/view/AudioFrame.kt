/*
 * Describes one time slice of the waveform: its bounding coordinates, a time label and a fixed set
 * of five amplitude lines. Frames are reused through update, which overwrites geometry and label
 * and zeroes each line in place instead of allocating a new frame.
 */
package com.transsion.soundrecorder.secondarywidget.view

/**
 * Desc: Time frame with amplitude lines
 */
class AudioFrame(
    var startX: Float = 0.0f,
    var startY: Float = 0.0f,
    var endX: Float = 0.0f,
    var endY: Float = 0.0f,
    var time: String = "",
    val amplitudeLines: Array<AudioAmplitude> = Array(5) { AudioAmplitude(0.0f) }
) {

    /**
     * re-init AudioFrame obj
     */
    fun update(
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float,
        time: String
    ): AudioFrame {
        this.startX = startX
        this.startY = startY
        this.endX = endX
        this.endY = endY
        this.time = time
        // Only amplitude is reset here; each line's addTag keeps its value.
        amplitudeLines.forEach { it.amplitude = 0.0f }
        return this
    }

    // Compares all fields by value; the line arrays are compared element by element, which relies
    // on AudioAmplitude being a data class.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AudioFrame

        if (startX != other.startX) return false
        if (startY != other.startY) return false
        if (endX != other.endX) return false
        if (endY != other.endY) return false
        if (time != other.time) return false
        if (!amplitudeLines.contentEquals(other.amplitudeLines)) return false

        return true
    }

    // Mirrors equals field by field; since fields are mutable, the hash changes after update.
    override fun hashCode(): Int {
        var result = startX.hashCode()
        result = 31 * result + startY.hashCode()
        result = 31 * result + endX.hashCode()
        result = 31 * result + endY.hashCode()
        result = 31 * result + time.hashCode()
        result = 31 * result + amplitudeLines.contentHashCode()
        return result
    }

    // Prints only the coordinates; time and lines are left out.
    override fun toString(): String = "startX: $startX \n" +
            "startY: $startY \n" +
            "endX: $endX \n" +
            "endY: $endY \n"
}
