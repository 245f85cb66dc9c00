package sequences

/**
 * Returns a sequence containing the results of applying the given [transform] function
 * to each element in the original sequence.
 *
 * The operation is _intermediate_  and _stateless_.
 */
fun <T, R> Sequence<T>.map(transform: (T) -> R): Sequence<R> {
  // Lazy: transform runs only when the result is iterated, once per element.
  return TransformingSequence(this, transform)
}

/**
 * Adds elements in iteration order and returns the same destination, so calls can be chained.
 */
public fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
  for (item in this) {
    destination.add(item)
  }
  return destination
}

/**
 * Returns a [List] containing all elements.
 */
public fun <T> Sequence<T>.toList(): List<T> {
  // The mutable list is copied, so callers cannot cast the result back and change it.
  return toMutableList().toList()
}

/**
 * Returns a [MutableList] filled with all elements of this sequence.
 */
public fun <T> Sequence<T>.toMutableList(): MutableList<T> {
  return toCollection(ArrayList<T>())
}
