package sort;

import android.content.Context;
import android.icu.text.Transliterator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sorts names by their latin spelling (pinyin for Chinese, a transliteration for other scripts)
 * and gives each its index letter, "#" when it does not start with a letter.
 */
public class PinyinSortHelper {
    public interface Sortable {
        String getString();
    }

    private final Transliterator latin = Transliterator.getInstance("Any-Latin; Latin-ASCII");

    public PinyinSortHelper(Context context) {
    }

    private String spell(String name) {
        // Upper-cased in the ROOT locale so the result does not change with the device language,
        // as it would for a Turkish dotted i.
        return latin.transliterate(name).toUpperCase(Locale.ROOT);
    }

    public String getLable(String name) {
        String spelling = spell(name);
        // An empty spelling gets "#".
        char first = spelling.isEmpty() ? '#' : spelling.charAt(0);
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }

    /** In place: by index letter ("#" last), then by spelling. */
    @SuppressWarnings("unchecked")
    public void sort(List<? extends Sortable> list) {
        // Each spelling is made once per item instead of once per comparison. false sorts before
        // true, so letters come ahead of "#".
        Map<Sortable, String> keys = new HashMap<>();
        for (Sortable item : list) keys.put(item, spell(item.getString()));
        ((List<Sortable>) list).sort(Comparator.<Sortable, Boolean>comparing(item -> getLable(item.getString()).equals("#"))
                .thenComparing(keys::get));
    }
}
