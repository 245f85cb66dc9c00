package functional

import kotlin.Function as Callback

/**
 * Both parameters are contravariant, and the result is covariant.
 */
interface BinaryFunction<in P1, in P2, out R> : Callback<R> {
    operator fun invoke(p1: P1, p2: P2): R
}
