package com.dionglobal.trademax.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Null-tolerant helpers for BigDecimal values.
 */
public final class BigDecimalUtils {

    private BigDecimalUtils() {
    }

    /** True when both are null, or both are set and equal in value whatever their scale (1.0 and 1.00). */
    public static boolean isEqualCompare(final BigDecimal a, final BigDecimal b) {
        if (a == null || b == null)
            return a == b;
        return a.compareTo(b) == 0;
    }

    /** The value at the given scale, rounding half up; null stays null. */
    public static BigDecimal scale(final BigDecimal value, final int scale) {
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    /** The sum, where a null operand counts as nothing: null only when both are null. */
    public static BigDecimal nullSafeAdd(final BigDecimal a, final BigDecimal b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        return a.add(b);
    }

    /** The value without trailing zeros, where any zero (0.000) gives plain 0; null stays null. */
    public static BigDecimal stripTrailingZeros(final BigDecimal value) {
        if (value == null)
            return null;
        return value.signum() == 0 ? BigDecimal.ZERO : value.stripTrailingZeros();
    }
}
