package functional

import kotlin.Function as Callback

/**
 * Call syntax works here because invoke is declared as an operator.
 */
interface NullaryFunction<out R> : Callback<R> {
    operator fun invoke(): R
}
