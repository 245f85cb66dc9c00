/*
 * Supplies the default window metrics: the bounds that WindowBoundsHelper computes for the
 * activity are wrapped unchanged in a WindowMetrics.
 */
package androidx.window.layout

import android.app.Activity

/**
 * Default implementation of the [WindowMetricsCalculator].
 */
internal object WindowMetricsCalculatorCompat : WindowMetricsCalculator {
    private val TAG = WindowMetricsCalculatorCompat::class.java.simpleName

    override fun computeCurrentWindowMetrics(activity: Activity): WindowMetrics {
        val bounds = WindowBoundsHelper.computeBounds(activity)
        return WindowMetrics(bounds)
    }
}
