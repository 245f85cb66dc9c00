package app.reflect

import kotlin.reflect.KClassifier

/**
 * Typed reference to a class: its names and an instance check.
 */
interface ClassRef<T> : KClassifier {
    /**
     * Nullable, and cast() puts it straight into its error message, so the message may read
     * "null".
     */
    val qualifiedName: String?

    val simpleName: String?

    fun isInstance(value: Any?): Boolean
}
