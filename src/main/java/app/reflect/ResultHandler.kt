package app.reflect

import kotlin.reflect.KFunction
import kotlin.reflect.KProperty

/**
 * Only joins KProperty.Accessor and KFunction over the same type and declares no members of its
 * own.
 */
interface ResultHandler<R> : KProperty.Accessor<R>, KFunction<R>
