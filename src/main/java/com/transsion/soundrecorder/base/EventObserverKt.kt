@file:JvmName("EventObserverKt")

package com.transsion.soundrecorder.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

fun <T> LiveData<Event<T>>.observeEvent(lifecycleOwner: LifecycleOwner, observer: Observer<T>) =
    observeEventForScope(lifecycleOwner, observer = observer)


/**
 * Observers that share a scope compete, and only the first to see an event gets its value.
 * observeEvent uses the empty scope.
 */
fun <T> LiveData<Event<T>>.observeEventForScope(
    lifecycleOwner: LifecycleOwner,
    scope: String = "",
    observer: Observer<T>
) {
    this.observe(lifecycleOwner) { event ->
        // Checked apart from the content, so that an event holding null (no uri) is delivered too.
        if (event != null && !event.hasBeenHandled(scope)) {
            @Suppress("UNCHECKED_CAST")
            observer.onChanged(event.getContentIfNotHandled(scope) as T)
        }
    }
}
