package app.reflect

import kotlin.reflect.KProperty

/**
 * Common contract for components that can supply values of type [V].
 */
interface Provider<V> : KProperty<V>, () -> V {
    fun get(): V

    val simpleProvider: SimpleProvider<V>

    /**
     * Also a ResultHandler, so it is a KProperty.Accessor as well as a function returning V.
     */
    interface SimpleProvider<V> : ResultHandler<V>, () -> V
}
