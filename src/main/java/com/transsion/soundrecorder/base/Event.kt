package com.transsion.soundrecorder.base

/**
 *Used to wrap events processed
 */
class Event<out T>(private val value: T) {

    /**
     * Each scope consumes the value once on its own, so observers with different scopes each
     * receive it.
     */
    private val handledScopes = HashSet<String>()

    /**
     * Returns the content and prevents its use again in the given scope.
     */
    fun getContentIfNotHandled(scope: String): T? {
        return if (hasBeenHandled(scope)) null else {
            handledScopes.add(scope)
            value
        }
    }

    /**
     * Whether the content has already been handled in the given scope.
     */
    fun hasBeenHandled(scope: String): Boolean {
        return handledScopes.contains(scope)
    }
}
