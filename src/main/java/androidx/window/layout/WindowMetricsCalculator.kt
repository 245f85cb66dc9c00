package androidx.window.layout

/**
 * Interface to compute metrics described by a `android.view.Window` instance.
*/
 fun interface WindowMetricsCalculator {

    /**
     * Returns a [WindowMetrics] instance based on the current bounds for the given
     * [activity].
     *
     * param  activity the [activity] to use for the calculation.
     *
     * return a [WindowMetrics] instance with bounds matching the application window bounds.
     */
    fun computeCurrentWindowMetrics(activity: android.app.Activity): WindowMetrics

    companion object {
        // Wraps the default calculator; returns it unchanged by default.
        private var factory: (WindowMetricsCalculator) -> WindowMetricsCalculator = { it }

        @JvmStatic
        fun create(): WindowMetricsCalculator {
            // The default calculator always goes through factory, which by default returns it as
            // is: the shared WindowMetricsCalculatorCompat object.
            return factory(WindowMetricsCalculatorCompat)
        }
    }
}
