/*
 * Returns value cast to the receiver's type, throwing ClassCastException when isInstance fails.
 */
package app.reflect

fun <T : Any> ClassRef<T>.cast(value: Any?): T {
    if (isInstance(value)) {
        @Suppress("UNCHECKED_CAST")
        return value as T
    }
    throw ClassCastException("Value cannot be cast to $qualifiedName")
}
