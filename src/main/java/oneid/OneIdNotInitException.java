/*
 * Unchecked exception that OneIdManager.init throws when it has no usable instance to initialise.
 */
package oneid;

public class OneIdNotInitException extends IllegalStateException {
    public OneIdNotInitException(String message) {
        super(message);
    }
}
