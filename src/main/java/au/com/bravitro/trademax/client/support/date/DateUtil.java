package au.com.bravitro.trademax.client.support.date;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Day arithmetic on dates, in the default time zone.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /** Midnight at the start of the date's day. */
    public static Date startOfDay(Date date) {
        return trunc(date);
    }

    /** The last millisecond of the date's day. */
    public static Date endOfDay(Date date) {
        Calendar calendar = calendar(trunc(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /** The last millisecond of the date's month. */
    public static Date endOfMonth(Date date) {
        Calendar calendar = calendar(trunc(date));
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return endOfDay(calendar.getTime());
    }

    /** The date with its time of day cut off. */
    public static Date trunc(Date date) {
        Calendar calendar = calendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = calendar(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static boolean isSameDay(Date date1, Date date2) {
        return date1 != null && date2 != null && trunc(date1).equals(trunc(date2));
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    /**
     * The time from one date to a later one in words, such as "2 days 3 hours 5 minutes"; "0
     * minutes" once the later date has passed.
     */
    public static String timeUntil(Date from, Date to) {
        long millis = Math.max(0, to.getTime() - from.getTime());
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        StringBuilder text = new StringBuilder();
        append(text, days, "day");
        append(text, hours, "hour");
        append(text, minutes, "minute");
        return text.length() == 0 ? "0 minutes" : text.toString();
    }

    private static void append(StringBuilder text, long count, String unit) {
        if (count > 0) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(count).append(' ').append(unit).append(count == 1 ? "" : "s");
        }
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
