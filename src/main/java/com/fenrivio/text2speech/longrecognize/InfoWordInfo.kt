/*
 * One word's text, confidence and start and end times.
 */
package com.fenrivio.text2speech.longrecognize

import androidx.annotation.Keep

@Keep
data class InfoWordInfo(
    var startTime: InfoDuration?,

    var endTime: InfoDuration?,

    var word: String?,

    var confidence: Float
)
