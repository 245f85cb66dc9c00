package app.reflect

/**
 * Only joins Producer and r5.c_2 over the same type and declares no members of its own.
 */
interface ResultHandler<R> : Producer<R>, r5.c_2<R>
