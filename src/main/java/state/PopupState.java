package state;

import anim.search.SearchAnimManager;

/**
 * Whether the main screen may bring up its record panel: not while the search screen lies over it.
 */
public class PopupState {
    private static final PopupState INSTANCE = new PopupState();

    public static PopupState getInstance() {
        return INSTANCE;
    }

    public boolean shouldShowPopup() {
        // Reads the static flag on every call; this class keeps no state of its own.
        return !SearchAnimManager.enabled;
    }
}
