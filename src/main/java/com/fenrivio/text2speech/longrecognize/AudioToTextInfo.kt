/*
 * Holds a recognition reply: error message, billed time and results.
 */
package com.fenrivio.text2speech.longrecognize

import androidx.annotation.Keep

@Keep
data class AudioToTextInfo(

    var errMsg : String?,

    var totalBilledTime : InfoDuration?,

    var results : MutableList<InfoResult>?
)
