/*
 * Records suppressed exceptions through Throwable's addSuppressed, found once by reflection. It
 * also hands out a Kotlin Random backed by the calling thread's ThreadLocalRandom. Both methods
 * are open, so a subclass can replace them.
 */
package exceptions

import java.lang.reflect.Method
import java.util.concurrent.ThreadLocalRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

open class SuppressionHelper {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no matching method was found, the invoke is skipped and nothing is recorded.
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun getStrategy(): Random {
        // ThreadLocalRandom.current() is bound to the calling thread, so the result should not be
        // shared across threads.
        return ThreadLocalRandom.current().asKotlinRandom()
    }

    // Throwable's suppression methods, looked up by reflection
    private object ThrowableMethods {
        @JvmField
        val addSuppressedMethod: Method?
        @JvmField
        val getSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods
            this.addSuppressedMethod = throwableMethods.firstOrNull {
                it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
            }
            this.getSuppressedMethod = throwableMethods.firstOrNull {
                it.name == "getSuppressed"
            }
        }
    }
}
