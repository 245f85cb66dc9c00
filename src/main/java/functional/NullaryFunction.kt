package functional

import core.Callback

/**
 * Call syntax works here because invoke is declared as an operator.
 */
interface NullaryFunction<out R> : Callback<R> {
    operator fun invoke(): R
}
