package math;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Every method here delegates unchanged to Kotlin's RangesKt, so results, ranges and edge cases
 * are the same as that class. This class only gives them these public names.
 */
public final class MathUtils {

    public static int clampInt(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static IntRange createProperty(int frameSize, int baseFrame) {
        return RangesKt.until(frameSize, baseFrame);
    }

    public static int maxInt(int a, int b) {
        return RangesKt.coerceAtLeast(a, b);
    }

    public static IntProgression createInterpolator(int frameSize, int baseFrame) {
        return RangesKt.downTo(frameSize, baseFrame);
    }

    public static float maxFloat(float a, float b) {
        return RangesKt.coerceAtLeast(a, b);
    }

    public static int minInt(int a, int b) {
        return RangesKt.coerceAtMost(a, b);
    }

    public static long minLong(long a, long b) {
        return RangesKt.coerceAtMost(a, b);
    }

    public static long maxLong(long a, long b) {
        return RangesKt.coerceAtLeast(a, b);
    }

    public static float minFloat(float a, float b) {
        return RangesKt.coerceAtMost(a, b);
    }
}
