/*
 * Producer contract: push audio chunks, then signal the end.
 */
package com.fenrivio.text2speech.longrecognize.interfaces

import com.fenrivio.text2speech.longrecognize.AudioInfo

interface IInputStream {
    fun pushData(audioInfo : AudioInfo)
    fun pushEnd()
}
