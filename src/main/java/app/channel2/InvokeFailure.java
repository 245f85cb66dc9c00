/*
 * An unchecked exception type with no fields or behaviour of its own.
 */
package app.channel2;

public class InvokeFailure extends RuntimeException {
}
