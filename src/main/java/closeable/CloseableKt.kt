package closeable

import kotlin.addSuppressed
import java.io.Closeable

/**
 * Closes this resource, if any. When [cause] is not null, an exception thrown
 * while closing is added to it as suppressed instead of being thrown.
 */
fun Closeable?.closeFinally(cause: Throwable?) = when {
    this == null -> {}
    // With no pending cause, a failure while closing propagates normally.
    cause == null -> close()
    else ->
        try {
            close()
        } catch (closeException: Throwable) {
            // The close failure is attached, not thrown, so cause stays the exception the caller
            // sees.
            cause.addSuppressed(closeException)
        }
}
