package listener;

/**
 * Page-change listener of the cover-screen pagers; their pages turn in the host.
 */
public interface OnPageChangeListener {
}
