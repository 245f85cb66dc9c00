package sequences

import java.util.concurrent.atomic.AtomicReference

/**
 * A sequence wrapper around the underlying [sequence].
 *
 * This sequence can be consumed only once.
 */
internal class ConstrainedOnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {

    private val reference = AtomicReference(sequence)

    /**
     * getAndSet hands the sequence to exactly one caller, even across threads; any later call
     * finds null and throws.
     */
    override fun iterator(): Iterator<T> {
        val sequence = reference.getAndSet(null)
        ?: throw IllegalStateException("This sequence can be consumed only once.")
        return sequence.iterator()
    }
}
