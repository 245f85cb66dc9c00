package sort

import android.content.Context
import android.icu.text.Transliterator
import java.util.Locale

/**
 * Sorts names by their latin spelling (pinyin for Chinese, a transliteration for other scripts)
 * and gives each its index letter, "#" when it does not start with a letter.
 */
class PinyinSortHelper(context: Context) {
    interface Sortable {
        fun getString(): String
    }

    private val latin = Transliterator.getInstance("Any-Latin; Latin-ASCII")

    private fun spell(name: String) = latin.transliterate(name).uppercase(Locale.ROOT)

    fun getLable(name: String): String =
        spell(name).firstOrNull()?.takeIf { it in 'A'..'Z' }?.toString() ?: "#"

    /** In place: by index letter ("#" last), then by spelling. */
    fun sort(list: List<Sortable>) {
        val keys = list.associateWith { spell(it.getString()) }
        (list as MutableList<Sortable>).sortWith(compareBy<Sortable> { getLable(it.getString()) == "#" }
            .thenBy { keys[it] })
    }
}
