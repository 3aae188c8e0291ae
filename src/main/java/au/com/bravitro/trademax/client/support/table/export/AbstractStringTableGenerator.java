package au.com.bravitro.trademax.client.support.table.export;

import java.math.BigDecimal;
import java.util.List;

/**
 * Produces a table for export: the first row holds the headers, each further row one line of
 * values.
 */
public abstract class AbstractStringTableGenerator {

    /**
     * @param stringValues whether every value is turned into text (for CSV) rather than kept as it
     *        is (for a spreadsheet, where numbers and dates stay typed)
     */
    public abstract List<List<Object>> generateTable(boolean stringValues);

    /**
     * Quotes text for a CSV field when it holds a comma, a quote or a line break, doubling any
     * quotes: {@code a,"b"} gives {@code "a,""b"""}. Null gives "".
     */
    protected String escape(String text) {
        if (text == null) {
            return "";
        }
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    /**
     * A value as it goes into the table: when string values are asked for, escaped text (a
     * BigDecimal in plain digits, 1E+3 as "1000").
     */
    protected Object value(Object value, boolean stringValues) {
        if (!stringValues) {
            return value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return escape(value == null ? null : value.toString());
    }
}
