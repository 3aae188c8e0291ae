package au.com.bravitro.trademax.client.support.format;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The number and date formats that the views share. Percentages are values already in percent
 * (12.5 shows as "12.50%"). The formats are used on the FX thread.
 */
public final class Formats {

    /** Prices and amounts: two to four decimals. */
    public static final NumberFormat CURRENCY_FORMAT = new DecimalFormat("#,##0.00##");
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
