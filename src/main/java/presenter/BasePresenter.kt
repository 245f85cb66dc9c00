/*
 * Holds the activity, its application context and a main-thread handler for presenters. onDetach
 * clears both references and removes every pending handler callback and message, so the getters
 * return null afterwards.
 */
package presenter

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

open class BasePresenter(private var activity: Activity?) {
    private var context: Context? = activity?.applicationContext
    private val handler: Handler = Handler(Looper.getMainLooper())

    protected fun getActivity() = activity

    protected fun getContext() = context

    protected open fun onAttach() {}

    protected open fun onDetach() {
        activity = null
        context = null
        handler.removeCallbacksAndMessages(null)
    }

    protected open fun onDestroy() {}
}
