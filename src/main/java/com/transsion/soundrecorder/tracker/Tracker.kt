package com.transsion.soundrecorder.tracker

/**
 * Analytics events of the AI summary, sent like TrackEvents' through MarkPointService, which sets up
 * the analytics first when the summary service runs without the main screen.
 */
object Tracker {
    fun trackState(type: Int, state: Int) {
        // Each event key has its own numeric id; keep the pairs together when editing.
        send("summary_state", 611360000034L, "type" to type, "state" to state)
    }

    fun trackError(type: Int, code: Int, notes: Boolean) {
        send("summary_error", 611360000035L, "type" to type, "code" to code, "notes" to notes.toString())
    }

    fun trackSummary(duration: String, model: String, language: String, costMs: String) {
        send("summary", 611360000036L, "duration" to duration, "model" to model, "language" to language,
            "cost" to costMs)
    }

    /**
     * Int values are sent as they are and anything else as its string, e.g. the notes flag true
     * becomes "true".
     */
    private fun send(key: String, id: Long, vararg params: Pair<String, Any>) {
        MarkPointService.getInstance().trackData(key, id,
            params.associate { (name, value) -> name to if (value is Int) value else value.toString() })
    }
}
