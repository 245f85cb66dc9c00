package ipc;

/**
 * Asks the screen to obtain the permissions an action needs.
 */
public interface PermissionCallback {
    /**
     * Returns nothing; the screen alone handles the outcome.
     */
    void requestPermission();
}
