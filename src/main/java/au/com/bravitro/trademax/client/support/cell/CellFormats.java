package au.com.bravitro.trademax.client.support.cell;

import java.math.BigDecimal;
import java.text.Format;
import java.util.function.Function;

/**
 * Formatting and colouring rules shared by the cell factories of this package.
 */
final class CellFormats {

    static final String POSITIVE = "positiveNumber";
    static final String NEGATIVE = "negativeNumber";

    private CellFormats() {
    }

    /** Formats through the given format, one call at a time, since formats are not thread-safe. */
    static Function<Object, String> with(Format format) {
        return value -> {
            synchronized (format) {
                return format.format(value);
            }
        };
    }

    /** Positive values get {@link #POSITIVE}, negative ones {@link #NEGATIVE}, zero neither. */
    static String signStyle(Object value) {
        int signum = signum(value);
        return signum > 0 ? POSITIVE : signum < 0 ? NEGATIVE : null;
    }

    static int signum(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum();
        }
        if (value instanceof Number) {
            return (int) Math.signum(((Number) value).doubleValue());
        }
        if (value instanceof String) {
            BigDecimal number = parse((String) value);
            return number == null ? 0 : number.signum();
        }
        return 0;
    }

    /** A number written with optional grouping commas, or null when the text is not one. */
    static BigDecimal parse(String text) {
        try {
            return new BigDecimal(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
