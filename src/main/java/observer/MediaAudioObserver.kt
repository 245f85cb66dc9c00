/*
 * Forwards every change to external audio media, including changes on descendant URIs, to its
 * listener.
 */
package observer

import android.net.Uri
import android.provider.MediaStore

class MediaAudioObserver(listener: Listener?) : RecorderObserver(listener) {
    override fun notifyDescendants() = true
    override fun getObservedUri(): Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
}
