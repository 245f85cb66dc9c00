package scroll;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives a list its scrollbar and edge pull; mode 0 (the only one) is the vertical list.
 */
public final class ScrollbarHelper {
    private ScrollbarHelper() {
    }

    /**
     * Each call makes a new controller, which takes over the list's touch listener.
     */
    public static ScrollbarController attach(RecyclerView list, int mode) {
        return new ScrollbarController(list);
    }
}
