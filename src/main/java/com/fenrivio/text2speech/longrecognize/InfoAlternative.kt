/*
 * One candidate transcript with its confidence and per-word details.
 */
package com.fenrivio.text2speech.longrecognize

import androidx.annotation.Keep

@Keep
data class InfoAlternative(
    var transcript: String?,
    var confidence : Float,
    var wordInfo: MutableList<InfoWordInfo>?
)
