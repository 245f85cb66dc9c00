/*
 * One recognized segment: candidate alternatives and its language code.
 */
package com.fenrivio.text2speech.longrecognize

import androidx.annotation.Keep

@Keep
data class InfoResult(
    var alternatives: MutableList<InfoAlternative>?,

    var languageCode: String?
)
