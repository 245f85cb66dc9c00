package app.reflect

import kotlin.reflect.KProperty as Holder

/**
 * Common contract for components that can supply values of type [V].
 */
interface Provider<V> : Holder<V>, () -> V {
    fun get(): V

    val simpleProvider: SimpleProvider<V>

    /**
     * Also a ResultHandler, so it is a Producer as well as a function returning V.
     */
    interface SimpleProvider<V> : ResultHandler<V>, () -> V
}
