package androidx.window.layout

/**
 * A wrapper class around all [DisplayFeature]s in the current
 * window.
 *
 * @property displayFeatures a list of [DisplayFeature]s that are in the current
 * window
 */
class WindowLayoutInfo(
    /**
     * A [List] of [DisplayFeature]s that are in the current window.
     */
    val displayFeatures: List<DisplayFeature>
) {
    /**
     * Equal only to another WindowLayoutInfo whose features list is equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing exact classes rejects subclasses, so equals stays symmetric.
        if (other == null || WindowLayoutInfo::class != other::class) return false

        other as WindowLayoutInfo

        if (displayFeatures != other.displayFeatures) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashed from the same list equals compares, so equal instances hash alike.
        return displayFeatures.hashCode()
    }

    override fun toString(): String {
        return displayFeatures.joinToString(
            prefix = "WindowLayoutInfo{ DisplayFeatures[",
            separator = ", ",
            postfix = "] }"
        )
    }
}
