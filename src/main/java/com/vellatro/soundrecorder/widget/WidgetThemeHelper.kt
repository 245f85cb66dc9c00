package com.vellatro.soundrecorder.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.Log
import android.util.SparseArray
import com.vellatro.soundrecorder.RecorderApplication
import com.transsion.soundrecorder.utils.getDimension
import com.transsion.widgetslib.util.DialogHelper
import app.util.RecorderUtils
import app.ui.WidgetPrefs
import widget.ImageInfo
import widget.ThemeArrayRegistry
import widget.WidgetInfo
import widget.detectScreenType
import widget.paddings
import widget.setWidgetSize
import widget.sizes
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil

object WidgetThemeHelper {
    private val cornerRadii = intArrayOf(12, 9, 8, -1, -1, -1, -1)

    private val localeCodes = arrayOf("my_MM")

    private val iconIdSetA = intArrayOf(
        2131231429, 2131231378, 2131231392, 2131231357, 2131231405, 2131231417, 2131231367
    )

    private val iconIdSetB = intArrayOf(
        2131231425, 2131231374, 2131231387, 2131231353, 2131231401, 2131231413, 2131231364
    )

    private val colorIdSetM = intArrayOf(
        2131100545, 2131100545, 2131100545, 2131100546, 2131100588, 2131100588, 2131100547
    )

    private val iconIdSetC = intArrayOf(
        2131231421, 2131231370, 2131231382, 2131231349, 2131231397, 2131231409, 2131231361
    )

    private val iconIdSetD = intArrayOf(
        2131231430, 2131231379, 2131231392, 2131231358, 2131231406, 2131231418, 2131231367
    )

    private val iconIdSetE = intArrayOf(
        2131231426, 2131231375, 2131231387, 2131231354, 2131231402, 2131231414, 2131231364
    )

    private val iconIdSetF = intArrayOf(
        2131231422, 2131231371, 2131231382, 2131231350, 2131231398, 2131231410, 2131231361
    )

    private val iconIdSetG = intArrayOf(
        2131231431, 2131231380, 2131231395, 2131231359, 2131231407, 2131231419, 2131231368
    )

    private val iconIdSetH = intArrayOf(
        2131231427, 2131231376, 2131231390, 2131231355, 2131231403, 2131231415, 2131231365
    )

    private val iconIdSetI = intArrayOf(
        2131231423, 2131231372, 2131231385, 2131231351, 2131231399, 2131231411, 2131231362
    )

    private val iconIdSetJ = intArrayOf(
        2131231431, 2131231381, 2131231396, 2131231360, 2131231408, 2131231420, 2131231369
    )

    private val iconIdSetK = intArrayOf(
        2131231427, 2131231377, 2131231391, 2131231356, 2131231404, 2131231416, 2131231366
    )

    private val iconIdSetL = intArrayOf(
        2131231423, 2131231373, 2131231386, 2131231352, 2131231400, 2131231412, 2131231363
    )

    private val colorIdSetN = intArrayOf(
        2131099719, 2131100545, 2131100545, 2131100546, 2131100588, 2131100588, 2131100550
    )

    private val colorIdSetO = intArrayOf(
        2131100545, 2131100545, 2131100545, 2131100546, 2131100588, 2131100588, 2131100549
    )

    private val sizeIdSetP =
        intArrayOf(2131166177, 2131166178, 2131166178, 2131166179, 2131166178, 2131166178, 2131166178)

    private val sizeIdSetQ =
        intArrayOf(2131166178, 2131166178, 2131166178, 2131166179, 2131166178, 2131166178, 2131166178)

    private val bitmapCache = SparseArray<ImageInfo>()

    private val mirrorMatrix = Matrix()

    fun <T> selectByFlag(flag: Boolean, whenTrue: T, whenFalse: T): T {
        return if (flag) whenTrue else whenFalse
    }

    /**
     * Any state other than idle or recording shares index 2. This matches the third array used by
     * the colour and icon lookups.
     */
    fun getStateIndex(state: Int): Int {
        val idleState = RecorderWidgetProvider.idleState
        return when (state) {
            idleState -> 0
            RecorderWidgetProvider.recordingState -> 1
            else -> 2
        }
    }

    /**
     * The theme index must be within the seven-entry tables. If the registry has no entry for the
     * theme, the fixed D/E/F sets are used by state and the key is ignored.
     */
    fun getIconResId(themeIndex: Int, state: Int, key: Int): Int {
        val arrays = ThemeArrayRegistry.iconTable
        val stateMap = arrays[themeIndex]
        if (stateMap == null) {
            val idleState = RecorderWidgetProvider.idleState
            return when (state) {
                idleState -> iconIdSetD[themeIndex]
                RecorderWidgetProvider.recordingState -> iconIdSetE[themeIndex]
                else -> iconIdSetF[themeIndex]
            }
        }
        val themeMap = stateMap[getStateIndex(state)]!!
        // A key that is absent for this state falls back to the DEFAULT_KEY entry of the same
        // state.
        val resId = themeMap.get(key, -1)
        return if (resId == -1) {
            themeMap.get(WidgetInfo.defaultKey)
        } else {
            resId
        }
    }

    fun getColorResId(state: Int, themeIndex: Int): Int {
        val idleState = RecorderWidgetProvider.idleState
        return when (state) {
            idleState -> colorIdSetM[themeIndex]
            RecorderWidgetProvider.recordingState -> colorIdSetN[themeIndex]
            else -> colorIdSetO[themeIndex]
        }
    }

    /**
     * Locales listed in localeCodes use their own dimension pair. Nav mode or a large widget there
     * takes the first value, and the small flag does not apply.
     */
    fun getLocaleAwareDimension(isNavMode: Boolean, context: Context, isLarge: Boolean, isSmall: Boolean): Float {
        val locale = Locale.getDefault().toString()
        val contains = localeCodes.contains(locale)
        return if (contains) {
            context.resources.getDimension(
                selectByFlag(
                    (isNavMode or isLarge),
                    2131166184,
                    2131166187
                )
            )
        } else if (isSmall) {
            context.resources.getDimension(2131166183)
        } else {
            context.resources.getDimension(
                selectByFlag(
                    isNavMode,
                    2131166187,
                    2131166182
                )
            )
        }
    }

    /**
     * A small widget always uses one dimension. Otherwise the HiOS/itel flag chooses the pair, and
     * nav mode chooses within it.
     */
    fun getDimensionForState(isNavMode: Boolean, context: Context, isSmall: Boolean): Float {
        return if (isSmall) {
            val resources = context.resources
            resources.getDimension(2131166180)
        } else {
            val resources2 = context.resources
            val hiosOrItel = RecorderUtils.isHiosOrItel
            val resId =
                selectByFlag(
                    hiosOrItel,
                    2131166185,
                    2131166186
                )
            val fallbackResId =
                selectByFlag(
                    hiosOrItel,
                    2131166180,
                    2131166181
                )
            resources2.getDimension(
                selectByFlag(
                    isNavMode,
                    resId,
                    fallbackResId
                )
            )
        }
    }

    /**
     * Example: "Free_Fire_Max" normalises to "freefiremax" and maps to 6. Unknown ids map to 0 on
     * HiOS/itel builds and to 2 otherwise.
     */
    fun getThemeIndex(themeId: String): Int {
        // Any theme id that starts with "freefire" (ignoring underscores and case) maps to the FreeFire theme
        val normalized = themeId.replace("_", "").trim().lowercase()
        val themeKey = if (normalized.startsWith("freefire")) "XOS_FreeFire" else themeId
        return when (themeKey) {
            "XOS_Future_Technology" -> 1
            "XOS_Cyberpunk" -> 3
            "HIOS_Elegant_Life" -> 4
            "HIOS_Natural" -> 5
            "XOS_FreeFire" -> 6
            else -> selectByFlag(
                RecorderUtils.isHiosOrItel,
                0,
                2
            )
        }
    }

    /** Whether the main screen was opened from the widget (RecorderApplication.launchFromWidget). */
    @JvmStatic
    fun isWidgetLaunched(): Boolean = RecorderApplication.launchFromWidget

    fun isWidgetStateOn(): Boolean {
        val idleState = RecorderWidgetProvider.idleState
        return WidgetPrefs.getPreference("widget_state_key", idleState) == RecorderWidgetProvider.recordingState
    }

    /**
     * This only ever turns enabled on: a stored false never clears an in-memory true.
     */
    fun refreshWidgetEnabled() {
        val enabled = RecorderWidgetProvider.enabled || WidgetPrefs.getPreference("widget_enabled_key", false)
        RecorderWidgetProvider.enabled = enabled
        if (enabled) {
            RecorderApplication.refreshWidget()
        }
    }

    /**
     * Time is reset together with the state so the widget does not show a leftover duration after
     * returning to idle.
     */
    fun resetWidgetState() {
        WidgetPrefs.putPreference("widget_state_key", RecorderWidgetProvider.idleState)
        WidgetPrefs.putPreference("widget_time_key", 0L)
    }

    /**
     * The broadcast is restricted to this app's own package, so only its receivers get it.
     */
    fun sendUpdateThemeBroadcast() {
        val intent = Intent("os.recorder.action.UPDATE_THEME")
        intent.setPackage(RecorderApplication.app().packageName)
        RecorderApplication.app().sendBroadcast(intent)
    }

    fun sendSetEnabledBroadcast() {
        val intent = Intent("os.recorder.action.SET_ENABLED")
        intent.setPackage(RecorderApplication.app().packageName)
        RecorderApplication.app().sendBroadcast(intent)
    }

    fun createTextBitmap(context: Context, text: String, textSize: Float, textColor: Int): Bitmap {
        val paint = Paint().apply {
            typeface = context.getResources().getFont(
                selectByFlag(
                    RecorderUtils.isHiosOrItel,
                    2131296256,
                    2131296257
                )
            )
            isAntiAlias = true
            setTextSize(textSize)
            color = textColor
        }
        // The ascent is negative, so its absolute value is the baseline offset from the top. Text
        // drawn at y = ascent fills the bitmap from the top.
        val abs = abs(paint.ascent().toDouble()).toFloat()
        // On non-HiOS builds the height gets 12% extra below the baseline. For example, an ascent
        // of 20 gives ceil(22.4) = 23 pixels of height.
        val ceil = ceil(
            (
                    (abs) + selectByFlag(
                RecorderUtils.isHiosOrItel,
                0.0f,
                0.12f * (abs)
            )).toDouble()
        ).toFloat().toInt()
        val ceil2 = ceil(paint.measureText(text).toDouble()).toFloat().toInt()
        // ARGB_4444 halves the memory of ARGB_8888 at the cost of colour depth.
        val bitmap = Bitmap.createBitmap(ceil2, ceil, Bitmap.Config.ARGB_4444)
        Canvas(bitmap).drawText(text, 0.0f, abs, paint)
        return bitmap
    }

    /**
     * Cached per drawable id. A cached bitmap is reused only if its width, height and RTL flag all
     * match the current request. Otherwise a new one is built and appended under the same key, so
     * the stale entry is not recycled here.
     */
    fun createWidgetBitmap(info: WidgetInfo, resId: Int, radiusIndex: Int): Bitmap {
        val cached = bitmapCache.get(resId)
        if (cached != null && cached.bitmap.width == info.width && cached.bitmap.height == info.height && DialogHelper.isRtl() == cached.isRtl) {
            return cached.bitmap
        }
        val decodeResource = BitmapFactory.decodeResource(
            RecorderApplication.app().getResources(),
            resId
        )
        val out = Bitmap.createScaledBitmap(decodeResource, info.width, info.height, true)
        val bitmap = Bitmap.createBitmap(info.width, info.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.setShader(BitmapShader(out, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
        val cornerRadius = RecorderUtils.dpToPx(
            RecorderApplication.app(),
            cornerRadii[radiusIndex].toFloat()
        )
        // A positive radius clips the shaded fill to a rounded rectangle. Zero or negative fills
        // the plain rectangle.
        if (cornerRadius > 0) {
            canvas.drawRoundRect(
                RectF(
                    0.0f,
                    0.0f,
                    info.width.toFloat(),
                    info.height.toFloat()
                ),
                (cornerRadius.toFloat()),
                (cornerRadius.toFloat()),
                paint
            )
        } else {
            canvas.drawRect(
                RectF(
                    0.0f,
                    0.0f,
                    info.width.toFloat(),
                    info.height.toFloat()
                ),
                paint
            )
        }
        // Outline stroke, inset by half its width so it stays inside the bitmap
        if (cornerRadius >= 0) {
            val dimension2 = RecorderApplication.app().getDimension(
                2131166188
            )
            val paint2 = Paint()
            paint2.isAntiAlias = true
            paint2.style = Paint.Style.STROKE
            paint2.strokeWidth = dimension2
            paint2.color =
                (RecorderApplication.app().getColor(2131100590))
            val halve = RecorderUtils.halve(dimension2)
            canvas.drawRoundRect(
                RectF(
                    halve,
                    halve,
                    info.width - halve,
                    info.height - halve
                ),
                (cornerRadius.toFloat()),
                (cornerRadius.toFloat()),
                paint2
            )
        }
        // Mirror horizontally for right-to-left layouts
        val result: Bitmap
        // The mirror matrix is shared and reset before each use. The scale is -1 on x, so a pixel
        // at x maps to width-1-x in the new bitmap.
        if (DialogHelper.isRtl()) {
            val matrix = mirrorMatrix
            matrix.reset()
            matrix.postScale(-1.0f, 1.0f)
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } else {
            result = bitmap
        }

        // The RTL flag is stored so that a later direction change forces a rebuild instead of
        // reusing the mirrored or unmirrored image.
        val value = ImageInfo(result, DialogHelper.isRtl())
        bitmapCache.append(resId, value)
        // The decoded and scaled bitmaps are only sources for the shader. They are recycled once
        // the result is built, unless one of them is the output bitmap itself.
        if (decodeResource !== bitmap) {
            RecorderUtils.recycleBitmap(decodeResource)
        }
        if (out !== bitmap) {
            RecorderUtils.recycleBitmap(out)
        }
        return result
    }

    /**
     * Returns null when either dimension or the scale is zero, because the later divisions by
     * width and height would otherwise be by zero.
     */
    fun createWidgetInfo(width: Int, height: Int, scale: Float): WidgetInfo? {
        if (width == 0 || height == 0 || RecorderUtils.floatEquals(scale, 0.0f)) {
            return null
        }

        val widgetInfo = WidgetInfo()

        widgetInfo.density = scale
        widgetInfo.widthPx = (width * scale).toInt()
        widgetInfo.heightPx = (height * scale).toInt()

        val type = detectScreenType(widgetInfo)
        widgetInfo.type = type

        // Type 7 has no row of its own in the 1x1 width and height tables. It is folded into type
        // 2 before those tables are indexed.
        if (type == 7) {
            widgetInfo.type = 2
        }

        val widthTable = sizes
        // Example: widthPx 900, table entry 300, width 200 gives (900-300)/200*2 = 6.0. That is
        // above 5, so flag is true and the layout variant is 1.
        val widthResult = (widgetInfo.widthPx - widthTable[widgetInfo.type]) / width.toFloat() * 2
        val flag = widthResult > 5.0f
        widgetInfo.isWidthCell5 = flag

        val heightTable = paddings
        val heightDiff = (widgetInfo.heightPx - heightTable[widgetInfo.type]) / height.toFloat()
        // Thresholds are checked highest first. For example, a difference of 6.5 selects config 1,
        // and 7.5 selects config 2.
        val config = when {
            heightDiff > 7.0f -> 2
            heightDiff > 6.0f -> 1
            else -> 0
        }

        Log.d("Recorder_Widget", "widthResult=$widthResult  heightResult=$heightDiff")
        setWidgetSize(widgetInfo, if (flag) 1 else 0, config)

        return widgetInfo
    }

    /**
     * Listed locales get the alternative pixel size, converted to whole pixels by the resources.
     */
    fun getLocaleDimensionPx(context: Context): Int {
        val locale = Locale.getDefault().toString()
        val contains = localeCodes.contains(locale)
        return context.resources.getDimensionPixelSize(
            selectByFlag(
                contains,
                2131166179,
                2131166178
            )
        )
    }

    fun getIconIdSetA(): IntArray {
        return iconIdSetA
    }

    fun getIconIdSetB(): IntArray {
        return iconIdSetB
    }

    fun getIconIdSetC(): IntArray {
        return iconIdSetC
    }

    fun getIconIdSetG(): IntArray {
        return iconIdSetG
    }

    fun getIconIdSetH(): IntArray {
        return iconIdSetH
    }

    fun getIconIdSetI(): IntArray {
        return iconIdSetI
    }

    fun getIconIdSetJ(): IntArray {
        return iconIdSetJ
    }

    fun getIconIdSetK(): IntArray {
        return iconIdSetK
    }

    fun getIconIdSetL(): IntArray {
        return iconIdSetL
    }

    fun getSizeIdSetP(): IntArray {
        return sizeIdSetP
    }

    fun getSizeIdSetQ(): IntArray {
        return sizeIdSetQ
    }

    /**
     * Every cached bitmap is recycled before the cache is emptied. Any bitmap previously returned
     * from createWidgetBitmap must not be drawn after this.
     */
    fun clearBitmapCache() {
        for (i in 0 until bitmapCache.size()) {
            val valueAt = bitmapCache.valueAt(i)
            RecorderUtils.recycleBitmap(valueAt.bitmap)
        }
        bitmapCache.clear()
    }

}
