package ralrarix;

/**
 * Receives connection state values: 1, 2 or -1.
 */
public interface StateListener {
    void onStateChanged(int i);
}
