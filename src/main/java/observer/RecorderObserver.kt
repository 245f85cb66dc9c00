/*
 * Base for content observers: subclasses supply the URI and the descendant flag, register
 * subscribes on the application's content resolver, and onChange asks shouldNotify before passing
 * selfChange to the listener. unregister also drops the listener, so later callbacks do nothing.
 * With a null handler, callbacks arrive on a binder thread, not the main thread.
 */
package observer

import android.database.ContentObserver
import android.net.Uri
import android.util.Log
import com.vellatro.soundrecorder.RecorderApplication

abstract class RecorderObserver(private var listener: Listener?)
    : ContentObserver(null) {

    private val resolver = RecorderApplication.app().contentResolver

    protected open fun shouldNotify() = true

    protected fun getResolver() = resolver

    fun register() {
        resolver.registerContentObserver(getObservedUri(),
                notifyDescendants(),
                this)
    }

    fun unregister() {
        resolver.unregisterContentObserver(this)
        listener = null
    }

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        if (!shouldNotify()) {
            return
        }
        Log.d(TAG, "onChange: this=$this listener=$listener")
        listener?.onSettingChanged(selfChange)
    }

    protected abstract fun notifyDescendants(): Boolean

    protected abstract fun getObservedUri(): Uri

    companion object {
        private const val TAG = "RecorderObserver"
    }
}
