package widget

import android.util.SparseArray
import android.util.SparseIntArray

internal object ThemeArrayRegistry {

  /**
   * Only key 2 is registered, so a lookup of any other key gives null.
   */
  val iconTable: SparseArray<Array<SparseIntArray?>>
  // Drawable resources per widget size key, one table per icon set.
  private val iconArrays: Array<SparseIntArray?> = arrayOfNulls<SparseIntArray?>(3).also {
    // append is cheapest with ascending keys; key01, key11, key12 are 1, 17, 18. A key absent here
    // reads as 0 from get().
    it[0] = SparseIntArray().apply {
      with(WidgetKeys) {
        append(key01, 2131231392)
        append(key11, 2131231393)
        append(key12, 2131231394)
      }
    }
    it[1] = SparseIntArray().apply {
      with(WidgetKeys) {
        append(key01, 2131231387)
        append(key11, 2131231388)
        append(key12, 2131231389)
      }
    }
    it[2] = SparseIntArray().apply {
      with(WidgetKeys) {
        append(key01, 2131231382)
        append(key11, 2131231383)
        append(key12, 2131231384)
      }
    }
  }


  init {
    iconTable = SparseArray<Array<SparseIntArray?>>()
    iconTable.append(2, iconArrays)
  }
}
