package sequences

/**
 * An iterator can be walked only once, so the wrapper makes a second iteration throw instead of
 * yielding an exhausted iterator.
 */
internal fun <T> Iterator<T>.asSequence(): Sequence<T> =
  object : Sequence<T> {
    override fun iterator(): Iterator<T> = this@asSequence
  }.constrainOnce()


/**
 * Wraps this sequence so that it might be iterated only once.
 *
 * The [constrainOnce] function creates a sequence wrapper that throws an [IllegalStateException] on an attempt
 * to iterate it for the second time. It can be used to ensure that certain code doesn't iterate the same sequence twice.
 */
public fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
  // An existing wrapper is returned as is, so wrapping twice adds no extra layer.
  return when (this) {
    is ConstrainedOnceSequence<T> -> this
    else -> ConstrainedOnceSequence(this)
  }
}
