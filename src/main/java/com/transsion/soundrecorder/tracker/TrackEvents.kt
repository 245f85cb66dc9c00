/*
 * Gives each analytics event a fixed key and numeric id and forwards it, with any params, to one
 * TrackSink. The sink is the MarkPointService singleton, bound when TrackEvents is first accessed,
 * so the first tracked event also builds that service. Methods marked @JvmStatic can be called
 * from Java as static methods; the rest need TrackEvents.INSTANCE there.
 */
package com.transsion.soundrecorder.tracker

object TrackEvents {

    private val tracker: TrackSink

    init {
        tracker = MarkPointService.getInstance()
    }

    @JvmStatic
    fun trackTag() {
        // Events without params pass no map, so the sink's default of null applies.
        tracker.trackData("tag", 611360000018L)
    }

    @JvmStatic
    fun trackDetailTextTranscription() {
        tracker.trackData("detail_page_text_transcription_cl", 611360000029L)
    }

    @JvmStatic
    fun trackTranscribeTextCopy() {
        tracker.trackData("transcribe_text_copy_button_cl", 611360000031L)
    }

    @JvmStatic
    fun trackDelete() {
        tracker.trackData("delete", 611360000008L)
    }

    @JvmStatic
    fun trackEdit() {
        tracker.trackData("edit", 611360000006L)
    }

    @JvmStatic
    fun trackFlag() {
        tracker.trackData("flag", 611360000004L)
    }

    @JvmStatic
    fun trackHighQuality() {
        tracker.trackData("high_quality", 611360000011L)
    }

    @JvmStatic
    fun trackInfo() {
        tracker.trackData("info", 611360000009L)
    }

    @JvmStatic
    fun trackLaunch() {
        tracker.trackData("launch", 611360000001L)
    }

    @JvmStatic
    fun trackRecordlistShare() {
        tracker.trackData("recordlist_share", 611360000014L)
    }

    @JvmStatic
    fun trackLowQuality() {
        tracker.trackData("low_quality", 611360000012L)
    }

    @JvmStatic
    fun trackRestartOutScreen() {
        tracker.trackData("re_start_out_screen", 611360000036L)
    }

    @JvmStatic
    fun trackSaveOutScreen() {
        tracker.trackData("re_save_out_screen", 611360000037L)
    }

    @JvmStatic
    fun trackPause() {
        tracker.trackData("pause", 611360000003L)
    }

    @JvmStatic
    fun trackPlay() {
        tracker.trackData("play", 611360000016L)
    }

    @JvmStatic
    fun trackRecord() {
        tracker.trackData("record", 611360000002L)
    }

    @JvmStatic
    fun trackRename() {
        tracker.trackData("rename", 611360000007L)
    }

    @JvmStatic
    fun trackRenamePage(keyboardType: Int) {
        // The Int is passed as-is, so MarkPointService keeps it; params of types other than String
        // or Int would be dropped there.
        val param = mapOf("type" to keyboardType)
        tracker.trackData("renamepage", 611360000015L, param)
    }

    @JvmStatic
    fun trackSave() {
        tracker.trackData("save", 611360000005L)
    }

    @JvmStatic
    fun trackSetting() {
        tracker.trackData("setting", 611360000010L)
    }

    @JvmStatic
    fun trackShare(type: String) {
        val param = mapOf("type" to type)
        tracker.trackData("share_cl", 611360000030L, param)
    }

    @JvmStatic
    fun trackList() {
        tracker.trackData("list", 611360000017L)
    }

    fun trackLanguageUse(language: String) {
        val param = mapOf("language" to language)
        tracker.trackData("language_use", 611360000034L, param)
    }

    fun trackLanguageTranslation(originLanguage: String, targetLanguage: String) {
        val param = mapOf("language_origin" to originLanguage, "language_target" to targetLanguage)
        tracker.trackData("translation_of_languages", 611360000035L, param)
    }

    fun trackTransferDuration(times: Int, cnt: Int) {
        // Sends when either value is positive: times 0 with cnt 3 is sent, while both zero or
        // negative sends nothing.
        if (times <= 0 && cnt <= 0) return
        val param = mapOf("times" to times, "cnt" to cnt)
        tracker.trackData("transfer_duration", 611360000032L, param)
    }

    fun trackSuccessfulTranslation(cnt: Int) {
        // Zero or negative counts send nothing, so days without a translation add no event.
        if (cnt <= 0) return
        val param = mapOf("cnt" to cnt)
        tracker.trackData("successful_translation", 611360000033L, param)
    }
}
