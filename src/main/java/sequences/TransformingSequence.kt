package sequences

/**
 * A sequence which returns the results of applying the given [transformer] function to the values
 * in the underlying [sequence].
 */
class TransformingSequence<T, R>(
  private val sequence: Sequence<T>,
  private val transformer: (T) -> R
) : Sequence<R> {

  /**
   * Each call opens a fresh iterator on the underlying sequence, so this can be iterated again
   * only if that sequence can.
   */
  override fun iterator(): Iterator<R> {
    class MapIterator : Iterator<R> {
      private val iterator = sequence.iterator()
      override fun hasNext(): Boolean = iterator.hasNext()
      /**
       * Results are not cached: every next() calls transformer again.
       */
      override fun next(): R = transformer(iterator.next())
    }
    return MapIterator()
  }
}
