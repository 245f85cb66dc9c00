/*
 * Builds, once on first access, a table from an integer key to three drawable tables, each keyed
 * by packed widget size. The three tables are filled in the iconArrays initializer and then stored
 * under key 2 by the init block, so lookups go through iconTable[2][slot].get(sizeKey).
 */
package widget

import android.util.SparseArray
import android.util.SparseIntArray
import com.vellatro.soundrecorder.R

internal object ThemeArrayRegistry {

  val iconTable: SparseArray<Array<SparseIntArray?>>
  // Drawable resources per widget size key, one table per icon set.
  private val iconArrays: Array<SparseIntArray?> = arrayOfNulls<SparseIntArray?>(3).also {
    // The keys resolve to 1, 17 and 18 through makeKey; SparseIntArray returns 0 for any other
    // key.
    it[0] = SparseIntArray().apply {
      with(WidgetKeys) {
        append(key01, R.drawable.widget_geometric_fashion_start0_4x6)
        append(key11, R.drawable.widget_geometric_fashion_start0_5x6)
        append(key12, R.drawable.widget_geometric_fashion_start0_5x7)
      }
    }
    it[1] = SparseIntArray().apply {
      with(WidgetKeys) {
        append(key01, R.drawable.widget_geometric_fashion_recording0_4x6)
        append(key11, R.drawable.widget_geometric_fashion_recording0_5x6)
        append(key12, R.drawable.widget_geometric_fashion_recording0_5x7)
      }
    }
    it[2] = SparseIntArray().apply {
      with(WidgetKeys) {
        append(key01, R.drawable.widget_geometric_fashion_end0_4x6)
        append(key11, R.drawable.widget_geometric_fashion_end0_5x6)
        append(key12, R.drawable.widget_geometric_fashion_end0_5x7)
      }
    }
  }


  /**
   * Runs after the iconArrays initializer because Kotlin initializes in declaration order; moved
   * above it, this would store null.
   */
  init {
    iconTable = SparseArray<Array<SparseIntArray?>>()
    iconTable.append(2, iconArrays)
  }
}
