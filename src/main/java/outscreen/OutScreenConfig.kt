package outscreen

import recorder.ActionPresenter

/**
 * What the cover-screen recorder shows when it comes to the front: its recording controls while a
 * recording is open (running or paused), the idle record button otherwise.
 */
class OutScreenConfig private constructor() {

    /**
     * Also true while paused, since isRecording counts any open recording, running or paused.
     */
    fun isEnabled(): Boolean = ActionPresenter.getInstance().isRecording()

    companion object {
        private val instance = OutScreenConfig()

        @JvmStatic
        fun getInstance(): OutScreenConfig = instance
    }
}
