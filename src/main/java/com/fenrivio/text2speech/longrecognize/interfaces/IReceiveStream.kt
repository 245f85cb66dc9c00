/*
 * Callbacks for converted recognition replies, failures and stream completion.
 */
package com.fenrivio.text2speech.longrecognize.interfaces

import com.fenrivio.text2speech.longrecognize.AudioToTextInfo

interface IReceiveStream {
    fun onReceive(info : AudioToTextInfo?)
    fun onError(t: Throwable)
    fun onCompleted()
}
