/*
 * Works out a widget's pixel size from the device screen. detectScreenType reads the physical
 * display size, stores it in dp on the WidgetInfo and maps it to a screen type from 0 to 6, or 7
 * when nothing matches. setWidgetSize then looks up a dp point for info.type and the packed size
 * key and scales it by density. Density must be set before either call, and setWidgetSize needs
 * info.type between 0 and 6.
 */
package widget

import android.graphics.Point
import android.util.Log
import android.util.SparseArray
import android.view.Display
import app.ui.ScreenUtils.getWindowManager
import app.ui.ScreenUtils.isLandscape
import app.ui.ScreenUtils.isSmallScreen
import app.util.RecorderUtils

/**
 * Size values indexed by screen type.
 */
internal val sizes: IntArray = intArrayOf(
  190,
  228,
  281,
  263,
  256,
  239,
  239
)

internal val paddings: IntArray = intArrayOf(
  32, 32, 32, 32,
  40, 101, 116
)

/**
 * Gives dp sizes for keys 1, 17, 2 and 18. Types 0 to 3 share this table, and any lookup that
 * misses falls back to its key-1 entry of 134×52.
 */
private val defaultPoints: SparseArray<Point> = SparseArray<Point>().apply {
  with(WidgetKeys) {
    append(key01, Point(134, 52))
    append(key11, Point(114, 48))
    append(key02, Point(134, 52))
    append(key12, Point(112, 46))
  }
}

/**
 * Types 4 to 6 use keys 1, 16 and 17; a key missing here, such as 18 for type 4, falls back to
 * defaultPoints.
 */
private val pointsByType: Array<SparseArray<Point>?> = arrayOfNulls<SparseArray<Point>?>(7).also {
  with(WidgetKeys) {
    it[0] = defaultPoints        //360x780
    it[1] = defaultPoints        //360x800
    it[2] = defaultPoints        //360x820
    it[3] = defaultPoints        //1080x2408
    it[4] = SparseArray<Point>().apply {
      append(key01, Point(137, 52))
      append(key10, Point(116, 48))
      append(key11, Point(116, 48))
    }
    it[5] = SparseArray<Point>().apply {
      append(key01, Point(188, 51))
      append(key10, Point(158, 48))
      append(key11, Point(158, 48))
    }
    it[6] = SparseArray<Point>().apply {
      append(key01, Point(208, 42))
      append(key10, Point(174, 48))
      append(key11, Point(174, 45))
    }
  }

}

@Suppress("DEPRECATION")
private fun getScreenSize(): Point {
  val defaultDisplay: Display = getWindowManager().defaultDisplay
  var widthPixel = defaultDisplay.getMode().getPhysicalWidth()
  val heightPixel = defaultDisplay.getMode().getPhysicalHeight()
  // Swaps the axes only in landscape when isSmallScreen is false.
  if (defaultDisplay.isLandscape() && !isSmallScreen()) {
    val tmp = widthPixel
    widthPixel = heightPixel
    return Point(widthPixel, tmp)
  }
  return Point(widthPixel, heightPixel)
}

/**
 * For example, width 1 and height 1 give key 17; type 4 finds Point(116, 48), which at density
 * 2.75 becomes 319×132 pixels.
 */
internal fun setWidgetSize(info: WidgetInfo, width: Int, height: Int) {
  info.launcherType = WidgetKeys.makeKey(width, height)
  var point: Point? = pointsByType[info.type]?.get(info.launcherType)
  Log.d("Recorder_Widget", "point=${point}")
  if (point == null) {
    point = defaultPoints[WidgetInfo.defaultKey] //使用默认值
  }
  if (point != null) {
    // toInt truncates, so 114 × 2.75 = 313.5 becomes 313.
    info.width = (point.x * info.density).toInt()
    info.height = (point.y * info.density).toInt()
  }
}

/**
 * The checks run in order and the first match wins. For example, 1080×2400 pixels at density 3.0
 * is 360×800 dp, so the result is type 1.
 */
internal fun detectScreenType(info: WidgetInfo): Int {
  var type = 7
  val point: Point = getScreenSize()
  Log.d("Recorder_Widget", "getScreen: widthPixel=${point.x} heightPixel=${point.y}")
  info.screenWidth = point.x / info.density
  info.screenHeight = point.y / info.density
  if (RecorderUtils.floatEquals(info.screenWidth, 360F)
    && RecorderUtils.floatEquals(info.screenHeight, 780F)
  ) {
    type = 0
  } else if (RecorderUtils.floatEquals(info.screenWidth, 360F)
    && RecorderUtils.floatEquals(info.screenHeight, 800F)
  ) {
    type = 1
  } else if (RecorderUtils.floatEquals(info.screenWidth, 360F)
    && RecorderUtils.floatEquals(info.screenHeight, 820F)
  ) {
    type = 2
  } else if (point.x == 1080 && point.y == 2408) {
    type = 3
  } else if (RecorderUtils.floatEquals(info.screenWidth, 360F)
    && RecorderUtils.floatEquals(info.screenHeight, 850F)
  ) {
    type = 4
  } else if (point.x == 2000 && point.y == 2296) {
    type = 5
  } else if (point.x == 2296 && point.y == 2000) {
    type = 6
  }
  return type
}
