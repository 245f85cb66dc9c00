package functional

/**
 * Only the Function result type R is used by a member.
 */
interface SixArgFunction<in P1, in P2, in P3, in P4, in P5, in P6, out R> : Function<R>
