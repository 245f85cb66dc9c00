/*
 * Four-parameter function type; its body is empty and adds no invoke.
 */
package functional

interface FourArgFunction<in P1, in P2, in P3, in P4, out R> : Function<R> {

}
