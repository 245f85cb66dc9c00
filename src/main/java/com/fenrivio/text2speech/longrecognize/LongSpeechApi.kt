/*
 * Exposes one lazily created shared entry point that hands sending and ending to a Speed2TextImpl,
 * which each start call creates anew.
 */
package com.fenrivio.text2speech.longrecognize

import com.fenrivio.text2speech.longrecognize.impl.Speed2TextImpl
import com.fenrivio.text2speech.longrecognize.interfaces.IReceiveStream
import com.fenrivio.text2speech.longrecognize.interfaces.ISpeed2Text

class LongSpeechApi : ISpeed2Text {

    companion object {
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            LongSpeechApi()
        }
    }

    private var mISpeech2Text : ISpeed2Text? = null

    /**
     * Does nothing until start has run, because the delegate is still null.
     */
    override fun send(appKey : String,audioInfo: AudioInfo) {
        mISpeech2Text?.send(appKey, audioInfo)
    }

    override fun start(receiveStream: IReceiveStream) {
        mISpeech2Text = Speed2TextImpl().also {
            it.start(receiveStream)
        }
    }

    override fun end() {
        mISpeech2Text?.end()
    }
}
