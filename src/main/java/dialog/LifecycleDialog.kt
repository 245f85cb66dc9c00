package dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A dialog that is its own lifecycle owner: created in onCreate, resumed while shown, destroyed when
 * it stops (one showing per dialog), so LiveData observers and coroutines end with it.
 */
open class LifecycleDialog(context: Context) : Dialog(context), LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = registry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        // ON_RESUME steps the registry through STARTED to RESUMED.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onStop() {
        super.onStop()
        // Stopping ends the lifecycle: observers bound to this owner end here, and the lifecycle
        // cannot start again.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    /** The root of the content set with setContentView (its parent is the window's content frame). */
    fun getDialogView(): View? = findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)

    /** Lets the content fill the window so its gravity and margins place it, then lays it out again. */
    fun refreshLayout() {
        // Match parent, so the content's gravity and margins inside the window decide where it
        // sits.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        getDialogView()?.requestLayout()
    }
}
