/*
 * Forwards each static helper to the matching MathBase method, passing arguments unchanged and
 * returning its result, so behavior on edge cases such as reversed clamp bounds is whatever
 * MathBase does. The class is final and holds no state.
 */
package math;

import common.Sink;

public final class MathHelper extends MathBase {
    public static int max(final int a, final int b) {
        return MathBase.max(a, b);
    }

    public static long max(final long a, final long b) {
        return MathBase.max(a, b);
    }

    public static int min(final int a, final int b) {
        return MathBase.min(a, b);
    }

    public static long min(final long a, final long b) {
        return MathBase.min(a, b);
    }

    public static int clamp(final int value, final int min, final int max) {
        return MathBase.clamp(value, min, max);
    }

    public static long clamp(final long value, final long min, final long max) {
        return MathBase.clamp(value, min, max);
    }

    /**
     * Width goes before height here as in newMatrix, and both pass through in that order.
     */
    public static Table newTable(final int w, final int h) {
        return MathBase.newTable(w, h);
    }

    public static int count(final Matrix2 matrix, final Sink filter) {
        return MathBase.count(matrix, filter);
    }

    public static Matrix2 newMatrix(final int width, final int height) {
        return MathBase.newMatrix(width, height);
    }
}
