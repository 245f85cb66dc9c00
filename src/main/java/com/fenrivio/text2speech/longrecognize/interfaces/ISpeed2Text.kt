/*
 * Recognition session: start with a receiver, send audio chunks, then end.
 */
package com.fenrivio.text2speech.longrecognize.interfaces

import com.fenrivio.text2speech.longrecognize.AudioInfo

interface ISpeed2Text {
     fun start(receiveStream : IReceiveStream)
     fun send(appKey : String,audioInfo : AudioInfo)
     fun end()
}
