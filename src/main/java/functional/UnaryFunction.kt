/*
 * One-argument function type called with invoke syntax, returning R.
 */
package functional

interface UnaryFunction<in P1, out R> : Function<R> {
    operator fun invoke(arg: P1): R
}
