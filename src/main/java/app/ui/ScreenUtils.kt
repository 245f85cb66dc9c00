/*
 * Reads the default display and current window through one lazily fetched WindowManager, turning
 * them into orientation, screen-size and inset values, and applies padding, margin and size values
 * to views. The inset helpers combine multi-window, fold-device and cutout checks from
 * ResourceUtils and RecorderUtils with the navigation bar height from NavBarUtils.
 * getContentOffset picks which inset goes on which axis from the rotation and the window position.
 * The view setters accept a null view, and the padding and margin setters accept null sides,
 * leaving whatever is not given unchanged.
 */
package app.ui

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.util.RecorderUtils
import app.util.RecorderUtils.isFoldDevice
import com.vellatro.soundrecorder.RecorderApplication
import com.vellatro.soundrecorder.xpopup.util.NavBarUtils
import permission.ResourceUtils

object ScreenUtils {

/**
 * 获取系统窗口管理器
 */
@JvmStatic
fun getWindowManager(): WindowManager {
    return windowManagerLazy.value
}

/**
 * 判断屏幕方向是否为横屏
 */
@JvmStatic
fun Display.isLandscape(): Boolean {
    // Rotation is relative to the display's natural orientation, so 0 and 180 both count as not
    // landscape.
    return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
}

/**
 * 判断默认显示设备是否为横屏
 */
@JvmStatic
fun isDefaultDisplayLandscape(): Boolean {
    return getWindowManager().defaultDisplay.isLandscape()
}

/**
 * 判断是否为小屏幕设备
 */
@JvmStatic
fun isSmallScreen(): Boolean {
    // Compares the display mode's physical pixel width with what RecorderUtils.dpToPx returns for
    // 600f.
    return getWindowManager().defaultDisplay.mode.physicalWidth < RecorderUtils.dpToPx(RecorderApplication.app(), 600f)
}

/**
 * 多窗口模式下为 0，否则为导航栏高度
 */
@JvmStatic
fun getStatusBarInset(): Int {
    return if (ResourceUtils.isMultiWindow(RecorderApplication.app())) 0 else NavBarUtils.getNavBarHeight()
}

/**
 * 获取刘海屏遮挡处理偏移量
 */
private fun getCutoutInset(): Int {
    val cutout = getWindowManager().defaultDisplay.cutout
    return if (cutout != null) {
        // A window whose left edge is 0 takes the cutout's left safe inset; otherwise the right
        // one is used.
        if (getWindowBounds().left == 0) cutout.safeInsetLeft else cutout.safeInsetRight
    } else {
        0
    }
}

/**
 * 判断是否顶部刘海状态
 */
private fun hasTopCutout(): Boolean {
    return RecorderUtils.isFoldDevice() && getWindowBounds().top == 0
}

/**
 * 判断是否全面屏模式
 */
@JvmStatic
fun isFullScreen(): Boolean {
    // Any one of the three checks makes this true, and then getNavBarInset returns 0.
    return ResourceUtils.isMultiWindow(RecorderApplication.app())
            || RecorderUtils.isThunderbackWindow2(RecorderApplication.app())
            || hasTopCutout()
}

/**
 * 全屏模式下为 0，否则为导航栏高度
 */
@JvmStatic
fun getNavBarInset(): Int {
    return if (isFullScreen()) 0 else NavBarUtils.getNavBarHeight()
}

/**
 * 获取折叠屏上下方向内容偏移量
 */
@JvmStatic
fun getContentOffset(): Point {
    var offset = Point(0, 0)

    if (RecorderUtils.isFoldDevice()) {
        // On a fold device at ROTATION_90, a window with left != 0 gets (0, status inset) and one
        // at left 0 gets (cutout inset, 0). ROTATION_270 swaps which inset each case uses. Other
        // rotations and non-fold devices keep (0, 0).
        when (getRotation2()) {
            Surface.ROTATION_90 -> {
                offset = if (getWindowBounds().left != 0) {
                    Point(0, getStatusBarInset())
                } else {
                    Point(getCutoutInset(), 0)
                }
            }

            Surface.ROTATION_270 -> {
                offset = if (getWindowBounds().left != 0) {
                    Point(0, getCutoutInset())
                } else {
                    Point(getStatusBarInset(), 0)
                }
            }

            else -> Unit
        }
    }

    return offset
}

/**
 * 设置View左上右下内边距
 */
@JvmStatic
fun setPaddings(view: View?, left: Int?, top: Int?, right: Int?, bottom: Int?) {
    if (view == null) return

    // A null side keeps the view's current padding, e.g. setBottomPadding changes only the bottom.
    view.setPadding(
        left ?: view.paddingLeft,
        top ?: view.paddingTop,
        right ?: view.paddingRight,
        bottom ?: view.paddingBottom
    )
}

/**
 * 设置View左右内边距
 */
@JvmStatic
fun setHorizontalPadding(view: View?, left: Int, right: Int) {
    setPaddings(view, left, null, right, null)
}

/**
 * 设置View底部内边距
 */
@JvmStatic
fun setBottomPadding(view: View?, bottom: Int) {
    setPaddings(view, null, null, null, bottom)
}

/**
 * 设置View外边距
 */
@JvmStatic
fun setMargins(view: View?, left: Int?, top: Int?, right: Int?, bottom: Int?) {
    if (view == null) return

    try {
        // If layoutParams is null or not MarginLayoutParams, the cast throws, the exception is
        // printed and no margin changes.
        val lp = view.layoutParams as ViewGroup.MarginLayoutParams
        left?.let { lp.leftMargin = it }
        top?.let { lp.topMargin = it }
        right?.let { lp.rightMargin = it }
        bottom?.let { lp.bottomMargin = it }
        // Assigning layoutParams back is what makes the view request a new layout with the changed
        // margins.
        view.layoutParams = lp
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * 设置View顶部外边距
 */
@JvmStatic
fun setTopMargin(view: View?, top: Int) {
    setMargins(view, null, top, null, null)
}

/**
 * 设置View底部外边距
 */
@JvmStatic
fun setBottomMargin(view: View?, bottom: Int) {
    setMargins(view, null, null, null, bottom)
}

/**
 * 设置View高度
 */
@JvmStatic
fun setHeight(view: View?, height: Int) {
    if (view == null) return
    
    val lp = view.layoutParams
    // The params are reassigned only when the value differs, which avoids a layout request when
    // nothing changes.
    if (lp.height != height) {
        lp.height = height
        view.layoutParams = lp
    }
}

/**
 * 设置View宽度
 */
@JvmStatic
fun setWidth(view: View?, width: Int) {
    if (view == null) return
    
    val lp = view.layoutParams
    if (lp.width != width) {
        lp.width = width
        view.layoutParams = lp
    }
}

/**
 * 设置View宽高相等
 */
@JvmStatic
fun setSize(view: View?, size: Int) {
    if (view == null) return
    
    val lp = view.layoutParams
    if (lp.width != size || lp.height != size) {
        lp.width = size
        lp.height = size
        view.layoutParams = lp
    }
}

/**
 * 获取当前显示设备方向
 */
@JvmStatic
fun getRotation2(): Int {
    return getWindowManager().defaultDisplay.rotation
}

/**
 * 获取当前屏幕窗口范围
 */
@JvmStatic
fun getWindowBounds(): Rect {
    return getWindowManager().currentWindowMetrics.bounds
}

/**
 * 获取当前物理屏幕高度
 */
@JvmStatic
fun getPhysicalHeight2(): Int {
    return getWindowManager().defaultDisplay.mode.getPhysicalHeight()
}

/**
 * 获取显示密度与字体缩放密度之比
 */
@JvmStatic
fun getFontScale(): Float {
    val metrics = RecorderApplication.app().resources.displayMetrics
    // The ratio drops below 1 when fonts are enlarged, e.g. 2.0 / 2.6 ≈ 0.77. It is capped at 1f.
    return (metrics.density / metrics.scaledDensity).coerceAtMost(1f)
}

/**
 * 窗口管理器，首次使用时获取
 */
private val windowManagerLazy: Lazy<WindowManager> = lazy {
    // The service lookup waits until the first getWindowManager call and is then reused.
    RecorderApplication.app().getSystemService(Context.WINDOW_SERVICE) as WindowManager
}
}
