package androidx.window.layout

import android.graphics.Rect
import androidx.window.core.Bounds

/**
 * Representation of metrics associated with a `android.view.Window` instance.
 */
class WindowMetrics(
    /**
     * Internal representation of the bounds; equality and the hashcode are shared with it.
     */
    private val _bounds: Bounds
) {

    /**
     * The Rect is wrapped in Bounds, which then backs equality, hashing and the bounds getter.
     */
    constructor(bounds: Rect) : this(Bounds(bounds))

    /** Returns the bounds of the area associated with this window.  */
    val bounds: Rect
        get() = _bounds.toRect()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || WindowMetrics::class != other::class) return false

        other as WindowMetrics

        // Equality depends only on the bounds values, never on identity.
        if (_bounds != other._bounds) return false

        return true
    }

    override fun hashCode(): Int {
        return _bounds.hashCode()
    }

    override fun toString(): String {
        // Uses the Rect form of the bounds, the same value the getter returns.
        return "WindowMetrics { bounds: $bounds }"
    }
}
