package com.transsion.soundrecorder.tracker

/**
 * Receives analytics events; each implementation decides whether and how they are sent.
 */
interface TrackSink {
    /**
     * Records analytics event with id and params.
     * @param key analytics event key
     * @param id analytics event ID
     * @param map analytics params
     */
    fun trackData(key: String, id: Long, map: Map<String, Any>? = null)
}
