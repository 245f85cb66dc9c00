package listener;

/**
 * Marks a view the cover-screen host may create as the stub of a remote view.
 */
public interface OuterRecordViewListener {
}
