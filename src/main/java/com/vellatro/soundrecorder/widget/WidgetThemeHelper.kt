/*
 * Supplies the recorder widget's theme resource tables, state and theme lookups, text and
 * background bitmaps, and size classification. The seven-entry arrays are indexed by the theme
 * index that getThemeIndex returns. Before an icon or colour is chosen, the widget state is
 * reduced to idle, recording or any other state. createWidgetInfo classifies a dp size and density
 * into a WidgetInfo. createWidgetBitmap renders a drawable at a WidgetInfo's width and height and
 * keeps one result per drawable id until clearBitmapCache recycles them. Preference helpers and
 * broadcasts keep the stored widget state and the provider's enabled flag in step with the app.
 */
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
import com.vellatro.soundrecorder.R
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
    /**
     * Corner radii in dp, chosen by the radiusIndex passed to createWidgetBitmap. Indices 0 to 2
     * give 12, 9 and 8. The -1 entries fall through to a square-cornered rectangle whenever their
     * converted radius is not above zero.
     */
    private val cornerRadii = intArrayOf(12, 9, 8, -1, -1, -1, -1)

    /**
     * Compared for exact equality against Locale.toString(), which has the form language_COUNTRY.
     * Locales matching an entry get the alternate title size and padding.
     */
    private val localeCodes = arrayOf("my_MM")

    /**
     * Every icon and colour table follows one theme order, index 0 through 6: normal HiOS, future
     * technology, geometric fashion, cyberpunk, light luxury, nature, free fire. Sets A, B and C
     * hold the start, recording and end drawables.
     */
    private val iconIdSetA = intArrayOf(
        R.drawable.widget_normal_hios_start0,
        R.drawable.widget_future_technology_start0,
        R.drawable.widget_geometric_fashion_start0_4x6,
        R.drawable.widget_cyberpunk_start0,
        R.drawable.widget_light_luxury_start0,
        R.drawable.widget_nature_start0,
        R.drawable.widget_free_fire_start0
    )

    private val iconIdSetB = intArrayOf(
        R.drawable.widget_normal_hios_recording0,
        R.drawable.widget_future_technology_recording0,
        R.drawable.widget_geometric_fashion_recording0_4x6,
        R.drawable.widget_cyberpunk_recording0,
        R.drawable.widget_light_luxury_recording0,
        R.drawable.widget_nature_recording0,
        R.drawable.widget_free_fire_recording0
    )

    private val colorIdSetM = intArrayOf(
        R.color.widget_text_light,
        R.color.widget_text_light,
        R.color.widget_text_light,
        R.color.widget_text_cyberpunk,
        R.color.widget_text_dark,
        R.color.widget_text_dark,
        R.color.widget_text_free_fire
    )

    private val iconIdSetC = intArrayOf(
        R.drawable.widget_normal_hios_end0,
        R.drawable.widget_future_technology_end0,
        R.drawable.widget_geometric_fashion_end0_4x6,
        R.drawable.widget_cyberpunk_end0,
        R.drawable.widget_light_luxury_end0,
        R.drawable.widget_nature_end0,
        R.drawable.widget_free_fire_end0
    )

    /**
     * Sets D, E and F are the small counterparts of A, B and C. They are also what getIconResId
     * returns when the registry has no map for a theme. Positions 2 and 6 reuse the regular
     * drawables.
     */
    private val iconIdSetD = intArrayOf(
        R.drawable.widget_normal_hios_start0_small,
        R.drawable.widget_future_technology_start0_small,
        R.drawable.widget_geometric_fashion_start0_4x6,
        R.drawable.widget_cyberpunk_start0_small,
        R.drawable.widget_light_luxury_start0_small,
        R.drawable.widget_nature_start0_small,
        R.drawable.widget_free_fire_start0
    )

    private val iconIdSetE = intArrayOf(
        R.drawable.widget_normal_hios_recording0_small,
        R.drawable.widget_future_technology_recording0_small,
        R.drawable.widget_geometric_fashion_recording0_4x6,
        R.drawable.widget_cyberpunk_recording0_small,
        R.drawable.widget_light_luxury_recording0_small,
        R.drawable.widget_nature_recording0_small,
        R.drawable.widget_free_fire_recording0
    )

    private val iconIdSetF = intArrayOf(
        R.drawable.widget_normal_hios_end0_small,
        R.drawable.widget_future_technology_end0_small,
        R.drawable.widget_geometric_fashion_end0_4x6,
        R.drawable.widget_cyberpunk_end0_small,
        R.drawable.widget_light_luxury_end0_small,
        R.drawable.widget_nature_end0_small,
        R.drawable.widget_free_fire_end0
    )

    private val iconIdSetG = intArrayOf(
        R.drawable.widget_normal_hios_start1,
        R.drawable.widget_future_technology_start1,
        R.drawable.widget_geometric_fashion_start1,
        R.drawable.widget_cyberpunk_start1,
        R.drawable.widget_light_luxury_start1,
        R.drawable.widget_nature_start1,
        R.drawable.widget_free_fire_start1
    )

    private val iconIdSetH = intArrayOf(
        R.drawable.widget_normal_hios_recording1,
        R.drawable.widget_future_technology_recording1,
        R.drawable.widget_geometric_fashion_recording1,
        R.drawable.widget_cyberpunk_recording1,
        R.drawable.widget_light_luxury_recording1,
        R.drawable.widget_nature_recording1,
        R.drawable.widget_free_fire_recording1
    )

    private val iconIdSetI = intArrayOf(
        R.drawable.widget_normal_hios_end1,
        R.drawable.widget_future_technology_end1,
        R.drawable.widget_geometric_fashion_end1,
        R.drawable.widget_cyberpunk_end1,
        R.drawable.widget_light_luxury_end1,
        R.drawable.widget_nature_end1,
        R.drawable.widget_free_fire_end1
    )

    /**
     * Sets J, K and L are the small counterparts of G, H and I. Position 0 reuses the regular HiOS
     * drawables.
     */
    private val iconIdSetJ = intArrayOf(
        R.drawable.widget_normal_hios_start1,
        R.drawable.widget_future_technology_start1_small,
        R.drawable.widget_geometric_fashion_start1_small,
        R.drawable.widget_cyberpunk_start1_small,
        R.drawable.widget_light_luxury_start1_small,
        R.drawable.widget_nature_start1_small,
        R.drawable.widget_free_fire_start1_small
    )

    private val iconIdSetK = intArrayOf(
        R.drawable.widget_normal_hios_recording1,
        R.drawable.widget_future_technology_recording1_small,
        R.drawable.widget_geometric_fashion_recording1_small,
        R.drawable.widget_cyberpunk_recording1_small,
        R.drawable.widget_light_luxury_recording1_small,
        R.drawable.widget_nature_recording1_small,
        R.drawable.widget_free_fire_recording1_small
    )

    private val iconIdSetL = intArrayOf(
        R.drawable.widget_normal_hios_end1,
        R.drawable.widget_future_technology_end1_small,
        R.drawable.widget_geometric_fashion_end1_small,
        R.drawable.widget_cyberpunk_end1_small,
        R.drawable.widget_light_luxury_end1_small,
        R.drawable.widget_nature_end1_small,
        R.drawable.widget_free_fire_end1_small
    )

    /**
     * Text colours while recording (N) and for any other non-idle state (O). They pair with M,
     * which getColorResId uses for idle.
     */
    private val colorIdSetN = intArrayOf(
        R.color.widget_text_recording_hios,
        R.color.widget_text_light,
        R.color.widget_text_light,
        R.color.widget_text_cyberpunk,
        R.color.widget_text_dark,
        R.color.widget_text_dark,
        R.color.widget_text_free_fire_recording
    )

    private val colorIdSetO = intArrayOf(
        R.color.widget_text_light,
        R.color.widget_text_light,
        R.color.widget_text_light,
        R.color.widget_text_cyberpunk,
        R.color.widget_text_dark,
        R.color.widget_text_dark,
        R.color.widget_text_free_fire_stop
    )

    /**
     * Padding dimens per theme. P and Q differ only at index 0, where P uses the large icon
     * padding.
     */
    private val sizeIdSetP =
        intArrayOf(
            R.dimen.widget_icon_padding_large,
            R.dimen.widget_padding,
            R.dimen.widget_padding,
            R.dimen.widget_padding_small,
            R.dimen.widget_padding,
            R.dimen.widget_padding,
            R.dimen.widget_padding
        )

    private val sizeIdSetQ =
        intArrayOf(
            R.dimen.widget_padding,
            R.dimen.widget_padding,
            R.dimen.widget_padding,
            R.dimen.widget_padding_small,
            R.dimen.widget_padding,
            R.dimen.widget_padding,
            R.dimen.widget_padding
        )

    /**
     * Rendered widget bitmaps keyed by drawable resource id. Each entry records whether it was
     * drawn for a right-to-left layout.
     */
    private val bitmapCache = SparseArray<ImageInfo>()

    /**
     * One matrix shared by every createWidgetBitmap call. It is reset before each use, so no
     * transform carries over between calls.
     */
    private val mirrorMatrix = Matrix()

    /**
     * Both values are evaluated before the call, as with any Kotlin argument. Pass only values
     * that are cheap to compute, such as resource ids.
     */
    fun <T> selectByFlag(flag: Boolean, whenTrue: T, whenFalse: T): T {
        return if (flag) whenTrue else whenFalse
    }

    /**
     * Folds any widget state to a row index: idle is 0, recording is 1, and every other value is
     * 2. getIconResId uses this to pick the per-state map.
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
     * The theme's entry in ThemeArrayRegistry.iconTable decides the path. If it is null, the small
     * sets D, E and F are used by state and key is ignored. Otherwise the per-state map is looked
     * up with key, with -1 marking a missing entry, and falls back to WidgetInfo.defaultKey.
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
        // The `!!` requires the registry's theme entry to hold a map for each of the three state
        // indices.
        val themeMap = stateMap[getStateIndex(state)]!!
        val resId = themeMap.get(key, -1)
        return if (resId == -1) {
            themeMap.get(WidgetInfo.defaultKey)
        } else {
            resId
        }
    }

    /**
     * Parameter order is state first, then theme, the reverse of getIconResId.
     */
    fun getColorResId(state: Int, themeIndex: Int): Int {
        val idleState = RecorderWidgetProvider.idleState
        return when (state) {
            idleState -> colorIdSetM[themeIndex]
            RecorderWidgetProvider.recordingState -> colorIdSetN[themeIndex]
            else -> colorIdSetO[themeIndex]
        }
    }

    /**
     * Matching locales get the locale title size in navigation mode or large layouts, and the
     * narrow size otherwise. For other locales, small layouts take precedence, then navigation
     * mode picks narrow over the standard size. Example: a my_MM locale with isSmall true still
     * gets a locale or narrow size, not the small one.
     */
    fun getLocaleAwareDimension(isNavMode: Boolean, context: Context, isLarge: Boolean, isSmall: Boolean): Float {
        val locale = Locale.getDefault().toString()
        val contains = localeCodes.contains(locale)
        return if (contains) {
            context.resources.getDimension(
                selectByFlag(
                    (isNavMode or isLarge),
                    R.dimen.widget_title_size_locale,
                    R.dimen.widget_title_size_narrow
                )
            )
        } else if (isSmall) {
            context.resources.getDimension(R.dimen.widget_title_size_small)
        } else {
            context.resources.getDimension(
                selectByFlag(
                    isNavMode,
                    R.dimen.widget_title_size_narrow,
                    R.dimen.widget_title_size
                )
            )
        }
    }

    /**
     * Small layouts always use the small time size. Otherwise the HiOS/itel flag picks one of two
     * pairs, and navigation mode picks within the pair. HiOS uses hios in navigation mode and
     * small outside it; other builds use narrow and the standard size.
     */
    fun getDimensionForState(isNavMode: Boolean, context: Context, isSmall: Boolean): Float {
        return if (isSmall) {
            val resources = context.resources
            resources.getDimension(R.dimen.widget_time_size_small)
        } else {
            val resources2 = context.resources
            val hiosOrItel = RecorderUtils.isHiosOrItel
            val resId =
                selectByFlag(
                    hiosOrItel,
                    R.dimen.widget_time_size_hios,
                    R.dimen.widget_time_size_narrow
                )
            val fallbackResId =
                selectByFlag(
                    hiosOrItel,
                    R.dimen.widget_time_size_small,
                    R.dimen.widget_time_size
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
     * Only the free fire check is normalised. Every other id must match exactly, including case.
     * For example, "Free_Fire_Pro" becomes "freefirepro" and maps to 6, while "xos_cyberpunk"
     * falls to the default. The default is 0 on HiOS/itel builds and 2 otherwise.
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

    /**
     * Reads the stored state, defaulting to idle when unset. It is true only when that state
     * equals the recording state.
     */
    fun isWidgetStateOn(): Boolean {
        val idleState = RecorderWidgetProvider.idleState
        return WidgetPrefs.getPreference("widget_state_key", idleState) == RecorderWidgetProvider.recordingState
    }

    /**
     * The flag only ever turns on here: an already-true provider flag stays true whatever the
     * preference says. A widget refresh is requested only when the result is true.
     */
    fun refreshWidgetEnabled() {
        val enabled = RecorderWidgetProvider.enabled || WidgetPrefs.getPreference("widget_enabled_key", false)
        RecorderWidgetProvider.enabled = enabled
        if (enabled) {
            RecorderApplication.refreshWidget()
        }
    }

    /**
     * Returns the stored widget state to idle and clears the stored time to 0. A later
     * isWidgetStateOn therefore reads false.
     */
    fun resetWidgetState() {
        WidgetPrefs.putPreference("widget_state_key", RecorderWidgetProvider.idleState)
        WidgetPrefs.putPreference("widget_time_key", 0L)
    }

    /**
     * setPackage limits delivery to receivers inside this app's package. The same applies to the
     * SET_ENABLED broadcast below.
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

    /**
     * Renders text into a bitmap sized to its measured width. The text must measure at least one
     * pixel wide, because Bitmap.createBitmap rejects a zero width.
     */
    fun createTextBitmap(context: Context, text: String, textSize: Float, textColor: Int): Bitmap {
        val paint = Paint().apply {
            typeface = context.getResources().getFont(
                selectByFlag(
                    RecorderUtils.isHiosOrItel,
                    R.font.widget_time_hios,
                    R.font.widget_time
                )
            )
            isAntiAlias = true
            setTextSize(textSize)
            color = textColor
        }
        // Height is the ascent plus 12% of it on non-HiOS builds. For example, an ascent of -20
        // gives 22.4, rounded up to 23 rows, while HiOS gets 20. The baseline sits at y =
        // |ascent|, so anything below the baseline shows only within that extra margin.
        val abs = abs(paint.ascent().toDouble()).toFloat()
        val ceil = ceil(
            (
                    (abs) + selectByFlag(
                RecorderUtils.isHiosOrItel,
                0.0f,
                0.12f * (abs)
            )).toDouble()
        ).toFloat().toInt()
        val ceil2 = ceil(paint.measureText(text).toDouble()).toFloat().toInt()
        val bitmap = Bitmap.createBitmap(ceil2, ceil, Bitmap.Config.ARGB_4444)
        Canvas(bitmap).drawText(text, 0.0f, abs, paint)
        return bitmap
    }

    /**
     * A cached bitmap is reused only if its size and layout direction still match. Otherwise the
     * drawable is decoded and scaled to info.width by info.height, then painted through a clamped
     * shader into a rounded or square rectangle. An outline is stroked on top and the result is
     * mirrored for RTL. The returned bitmap stays owned by the cache, so callers must not use it
     * after clearBitmapCache recycles it.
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
        // With ARGB_8888, pixels outside the rounded rectangle stay transparent. This is what cuts
        // the corners out of the scaled image.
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
            // A stroke is centred on its path, so the rectangle is inset by half the stroke width
            // to keep the whole outline inside the bitmap.
            val dimension2 = RecorderApplication.app().getDimension(
                R.dimen.widget_outline_width
            )
            val paint2 = Paint()
            paint2.isAntiAlias = true
            paint2.style = Paint.Style.STROKE
            paint2.strokeWidth = dimension2
            paint2.color =
                (RecorderApplication.app().getColor(R.color.widget_outline))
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
        if (DialogHelper.isRtl()) {
            val matrix = mirrorMatrix
            matrix.reset()
            matrix.postScale(-1.0f, 1.0f)
            // postScale(-1, 1) flips around x = 0. createBitmap shifts the transformed result back
            // to the origin, so the output keeps the same width and height.
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } else {
            result = bitmap
        }

        // append replaces any earlier entry for this resId, which happens when the size or
        // direction changed.
        val value = ImageInfo(result, DialogHelper.isRtl())
        bitmapCache.append(resId, value)
        // The decoded and scaled intermediates are recycled once the final bitmap exists. Only the
        // cached result is kept alive.
        if (decodeResource !== bitmap) {
            RecorderUtils.recycleBitmap(decodeResource)
        }
        if (out !== bitmap) {
            RecorderUtils.recycleBitmap(out)
        }
        return result
    }

    /**
     * Returns null for a zero width or height, or a scale equal to 0, so callers must handle a
     * missing WidgetInfo. Pixel sizes are truncated. For example, 110 dp at scale 2.75 gives
     * widthPx 302.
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

        // The type is remapped before indexing sizes and paddings, so both tables are read at
        // index 2 instead of 7.
        if (type == 7) {
            widgetInfo.type = 2
        }

        val widthTable = sizes
        // Example with an illustrative table value: width 100 at scale 3 gives widthPx 300. If
        // sizes[type] were 40, the result is (300 − 40) / 100 × 2 = 5.2. That is above 5, so
        // isWidthCell5 becomes true.
        val widthResult = (widgetInfo.widthPx - widthTable[widgetInfo.type]) / width.toFloat() * 2
        val flag = widthResult > 5.0f
        widgetInfo.isWidthCell5 = flag

        val heightTable = paddings
        val heightDiff = (widgetInfo.heightPx - heightTable[widgetInfo.type]) / height.toFloat()
        // The height ratio is bucketed into 0, 1 or 2: above 7 gives 2, above 6 gives 1, and
        // anything else gives 0. setWidgetSize receives this bucket with the width flag.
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
     * Returns whole pixels, unlike the Float helpers above. Locales in localeCodes get the small
     * padding.
     */
    fun getLocaleDimensionPx(context: Context): Int {
        val locale = Locale.getDefault().toString()
        val contains = localeCodes.contains(locale)
        return context.resources.getDimensionPixelSize(
            selectByFlag(
                contains,
                R.dimen.widget_padding_small,
                R.dimen.widget_padding
            )
        )
    }

    /**
     * This getter and the others below return the table itself, not a copy. Any write through the
     * returned array changes what every later lookup sees.
     */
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
     * Recycles every cached bitmap, then empties the cache. Bitmaps previously returned by
     * createWidgetBitmap become unusable, and the next call for any resId renders afresh.
     */
    fun clearBitmapCache() {
        for (i in 0 until bitmapCache.size()) {
            val valueAt = bitmapCache.valueAt(i)
            RecorderUtils.recycleBitmap(valueAt.bitmap)
        }
        bitmapCache.clear()
    }

}
