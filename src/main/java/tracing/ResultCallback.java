/*
 * Generic callback with one method that receives a single value of type T.
 */
package tracing;

public interface ResultCallback<T>
{
    void accept(T value);
}
