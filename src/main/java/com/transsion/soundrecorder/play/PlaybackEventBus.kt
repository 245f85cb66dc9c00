package com.transsion.soundrecorder.play

import java.lang.ref.WeakReference

/**
 * Holds a single update listener and forwards boolean updates to it.
 */
object PlaybackEventBus {
    private var listener: UpdateListener? = null

    fun setListener(onUpdateListener: WeakReference<UpdateListener>) {
        // The referent is read once and then held strongly; a referent already collected leaves no
        // listener set.
        listener = onUpdateListener.get()
    }

    /**
     * Does nothing while no listener is set or after clearListener.
     */
    fun notifyUpdate(value: Boolean) {
        listener?.onUpdate(value)
    }

    fun clearListener() {
        listener = null
    }

    interface UpdateListener {
        fun onUpdate(value: Boolean)
    }
}
