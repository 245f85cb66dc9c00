/*
 * Zero-argument function type; invoke takes nothing and returns R.
 */
package functional

interface NullaryFunction<out R> : Function<R> {
    operator fun invoke(): R
}
