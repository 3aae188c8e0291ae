package au.com.bravitro.trademax.client.support.format;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The number and date formats that the views share. Percentages are values already in percent
 * (12.5 shows as "12.50%"). The formats are used on the FX thread.
 */
public final class Formats {

    /**
     * Prices and amounts: two to four decimals, as many as a BigDecimal's scale asks for within
     * that range (15.7170 stays 15.7170, 2.5 shows as 2.50).
     */
    public static final NumberFormat CURRENCY_FORMAT = new ScaleFormat(new DecimalFormat("#,##0.00##"));
    /** Dollar amounts: a dollar sign and two decimals. */
    public static final NumberFormat DOLLAR_CURRENCY_FORMAT = new DecimalFormat("$#,##0.00");
    /** Average prices: two to six decimals. */
    public static final NumberFormat AWS_CURRENCY_FORMAT = new DecimalFormat("#,##0.00####");
    /** Risk amounts: whole dollars. */
    public static final NumberFormat RISK_CURRENCY_FORMAT = new DecimalFormat("#,##0");
    public static final NumberFormat UNITS_FORMAT = new DecimalFormat("#,##0");
    public static final NumberFormat VALUE_FORMAT_0DP = new DecimalFormat("#,##0");
    public static final NumberFormat VALUE_FORMAT_2DP = new DecimalFormat("#,##0.00");
    public static final NumberFormat VALUE_FORMAT_4DP = new DecimalFormat("#,##0.0000");
    public static final NumberFormat PERCENTAGE_FORMAT_0DP = new DecimalFormat("#,##0'%'");
    public static final NumberFormat PERCENTAGE_FORMAT_2DP = new DecimalFormat("#,##0.00'%'");

    public static final DateFormat DD_MM_YYYY = new SimpleDateFormat("dd/MM/yyyy");
    public static final DateFormat DD_MM_YY_HH_MM = new SimpleDateFormat("dd/MM/yy HH:mm");
    public static final DateFormat DD_MM = new SimpleDateFormat("dd/MM");
    public static final DateFormat HH_MM_SS = new SimpleDateFormat("HH:mm:ss");
    public static final DateFormat DD_MM_HH_MM_SS = new SimpleDateFormat("dd/MM HH:mm:ss");
    private static final DateFormat DATE_TIME = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    private Formats() {
    }

    /**
     * A decimal format whose least number of decimals follows a BigDecimal's scale, up to its
     * most.
     */
    private static final class ScaleFormat extends NumberFormat {

        private final DecimalFormat format;

        ScaleFormat(DecimalFormat format) {
            this.format = format;
        }

        @Override
        public StringBuffer format(Object number, StringBuffer toAppendTo, FieldPosition pos) {
            if (number instanceof BigDecimal) {
                DecimalFormat scaled = (DecimalFormat) format.clone();
                int decimals = Math.min(format.getMaximumFractionDigits(), ((BigDecimal) number).scale());
                scaled.setMinimumFractionDigits(Math.max(format.getMinimumFractionDigits(), decimals));
                return scaled.format(number, toAppendTo, pos);
            }
            return format.format(number, toAppendTo, pos);
        }

        @Override
        public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
            return format.format(number, toAppendTo, pos);
        }

        @Override
        public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
            return format.format(number, toAppendTo, pos);
        }

        @Override
        public Number parse(String source, ParsePosition parsePosition) {
            return format.parse(source, parsePosition);
        }
    }

    /**
     * The value through the format, or "" for null.
     */
    public static String formatNumber(Object value, Format format) {
        return value == null ? "" : format.format(value);
    }

    public static String units(Number units) {
        return formatNumber(units, UNITS_FORMAT);
    }

    public static String currency(BigDecimal amount) {
        return formatNumber(amount, CURRENCY_FORMAT);
    }

    public static String ddMMyyyy(Date date) {
        return formatNumber(date, DD_MM_YYYY);
    }

    public static String dateTime(Date date) {
        return formatNumber(date, DATE_TIME);
    }
}
