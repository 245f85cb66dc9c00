package math;

/**
 * Every method here delegates unchanged to MenuLayoutBinding, so results, ranges and edge cases
 * are the same as that class. This class only gives them these public names.
 */
public final class MathUtils extends MenuLayoutBinding {

    public static int clampInt(int value, int min, int max) {
        return MenuLayoutBinding.clampInt(value, min, max);
    }

    public static IntSpan createProperty(int frameSize, int baseFrame) {
        return MenuLayoutBinding.createProperty(frameSize, baseFrame);
    }

    public static int maxInt(int a, int b) {
        return MenuLayoutBinding.maxInt(a, b);
    }

    public static IntInterval createInterpolator(int frameSize, int baseFrame) {
        return MenuLayoutBinding.createInterpolator(frameSize, baseFrame);
    }

    public static float maxFloat(float a, float b) {
        return MenuLayoutBinding.maxFloat(a, b);
    }

    public static int minInt(int a, int b) {
        return MenuLayoutBinding.minInt(a, b);
    }

    public static long minLong(long a, long b) {
        return MenuLayoutBinding.minLong(a, b);
    }

    public static long maxLong(long a, long b) {
        return MenuLayoutBinding.maxLong(a, b);
    }

    public static float minFloat(float a, float b) {
        return MenuLayoutBinding.minFloat(a, b);
    }
}
