/*
 * Pairs a bitmap with a flag for right-to-left layout.
 */
package widget

import android.graphics.Bitmap

data class ImageInfo(
  val bitmap: Bitmap,
  val isRtl: Boolean
)
