package app.reflect

import kotlin.reflect.KProperty.Accessor as Producer

/**
 * Only joins Producer and r5.c_2 over the same type and declares no members of its own.
 */
interface ResultHandler<R> : Producer<R>, kotlin.reflect.KFunction<R>
