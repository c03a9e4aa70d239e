package unnamed;

/**
 * Fixed-point arithmetic with 12 fraction bits. Angles are fixed-point degrees.
 */
public final class MathUtil {
    private static final int BITS = 12;
    private static final int ONE = 1 << BITS;

    public static int toFixed(int value) {
        return value << BITS;
    }

    public static int fromFixed(int value) {
        return value >> BITS;
    }

    public static int multiply(int a, int b) {
        return (int) (((long) a * b) >> BITS);
    }

    /** Rounded to the nearest step, so that 100 slices of divide(60, 100) make the whole 60. */
    public static int divide(int a, int b) {
        return (int) ((((long) a << BITS) + (b >> 1)) / b);
    }

    public static int sqrt(int value) {
        return (int) Math.sqrt((double) value * ONE);
    }

    public static int sin(int degrees) {
        return (int) Math.floor(Math.sin(Math.toRadians((double) degrees / ONE)) * ONE + 0.5);
    }

    public static int cos(int degrees) {
        return sin(degrees + toFixed(90));
    }
}
