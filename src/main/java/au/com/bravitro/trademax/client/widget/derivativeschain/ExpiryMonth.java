/*
 * An immutable year and month used to match and list derivative expiry dates, with value equality
 * and chronological ordering. The month follows Calendar's zero-based convention, because matches
 * compares it with Calendar.MONTH and the converter passes it straight to GregorianCalendar. Lists
 * are persisted as comma-separated year-month strings and displayed as a month name and year.
 */
package au.com.bravitro.trademax.client.widget.derivativeschain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javafx.util.StringConverter;

public class ExpiryMonth implements Comparable<ExpiryMonth> {

    private final int year;

    private final int month;

    public ExpiryMonth(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExpiryMonth that = (ExpiryMonth) o;

        if (month != that.month) return false;
        if (year != that.year) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = year;
        result = 31 * result + month;
        return result;
    }

    /**
     * The first four characters are the year and the rest is the month. "20245,202411" gives
     * (2024,5) and (2024,11). Entries that fail to parse are skipped silently, and null gives an
     * empty list.
     */
    public static List<ExpiryMonth> fromPersistedValue(String value) {
        List<ExpiryMonth> expiryMonths = new ArrayList<>();
        if (value == null) return expiryMonths;
        String[] strings = value.split(",");
        for (String string : strings) {
            try {
                int year = Integer.parseInt(string.substring(0, 4));
                int month = Integer.parseInt(string.substring(4));
                expiryMonths.add(new ExpiryMonth(year, month));
            } catch (Exception ignored) {
            }
        }
        return expiryMonths;
    }

    /**
     * An empty list returns null, which fromPersistedValue turns back into an empty list. The
     * month is written unpadded, so (2024,0) becomes "20240". Parsing back relies on the year
     * being four digits.
     */
    public static String getPersistedValue(List<ExpiryMonth> expiryMonths) {
        if (expiryMonths.size() == 0) return null;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < expiryMonths.size(); i++) {
            final ExpiryMonth expiryMonth = expiryMonths.get(i);
            final String string = Integer.toString(expiryMonth.getYear()) + Integer.toString(expiryMonth.getMonth());
            stringBuilder.append(string);
            if (i < expiryMonths.size() - 1) {
                stringBuilder.append(",");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * True only when the calendar's year and zero-based month both equal this value; the day is
     * ignored.
     */
    public boolean matches(Calendar expiryDateCalendar) {
        if (year == expiryDateCalendar.get(Calendar.YEAR) && month == expiryDateCalendar.get(Calendar.MONTH)) {
            return true;
        } else {
            return false;
        }
    }

    public static final StringConverter<ExpiryMonth> STRING_CONVERTER = new StringConverter<ExpiryMonth>() {
        @Override
        public String toString(ExpiryMonth expiryMonth) {
            // Null shows as an empty string. Otherwise the first day of the month is formatted, so
            // (2024,0) shows as "Jan 2024" in the default locale's month names.
            if (expiryMonth == null) return "";
            return new SimpleDateFormat("MMM yyyy").format(new GregorianCalendar(expiryMonth.year, expiryMonth.month, 1).getTime());
        }

        @Override
        public ExpiryMonth fromString(String s) {
            // Conversion is one way only: any call to parse a string throws.
            throw new UnsupportedOperationException("Not supported");
        }
    };

    @Override
    public int compareTo(ExpiryMonth o) {
        // Orders by year, then by month, consistent with equals.
        int c1 = Integer.compare(year, o.year);
        return c1 != 0 ? c1 : Integer.compare(month, o.month);
    }
}
