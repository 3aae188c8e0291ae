package com.dionglobal.trademax.common.util;

/**
 * Enum helpers: readable names for constants, and mapping between enums that share constant names
 * (a protocol enum and its proxy enum).
 */
public final class EnumUtil {

    private EnumUtil() {
    }

    /** The constant's name as words with capitals: GOOD_TILL_CANCELLED gives "Good Till Cancelled". */
    public static String getNameAsCamelCase(final Enum<?> value) {
        return value == null ? null : getNameAsCamelCase(value.name());
    }

    /** The name as words with capitals: "PRE_OPEN" gives "Pre Open". */
    public static String getNameAsCamelCase(final String name) {
        if (name == null)
            return null;
        final StringBuilder result = new StringBuilder(name.length());
        boolean wordStart = true;
        for (final char c : name.toCharArray()) {
            if (c == '_' || c == ' ') {
                if (!wordStart)
                    result.append(' ');
                wordStart = true;
            } else {
                result.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
                wordStart = false;
            }
        }
        return result.toString().trim();
    }

    /** The constant of the target enum with the same name, or null when the value is null. */
    public static <E extends Enum<E>> E mapByName(final Enum<?> value, final Class<E> type) {
        return value == null ? null : Enum.valueOf(type, value.name());
    }
}
