/*
 * Mutable widget and screen state that the layout helpers fill in step by step; defaultKey is
 * makeKey(0, 1) = 1.
 */
package widget

data class WidgetInfo(
  var launcherType: Int = 0,
  var isWidthCell5: Boolean = false, // 是否为 5 列布局.
  var width: Int = 0,
  var height: Int = 0,
  var type: Int = 0,
  var density: Float = 0F,
  var screenWidth: Float = 0F,
  var screenHeight: Float = 0F,
  var widthPx: Int = 0,
  var heightPx: Int = 0
) {
  /**
   * Only screen types 5 and 6 count as special.
   */
  fun isSpecialType(): Boolean {
    return type == 5 ||
      type == 6
  }

  companion object {
    @JvmField
    internal val defaultKey = WidgetKeys.key01
  }
}
