package au.com.bravitro.trademax.client.widget.tickpricechart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Maps between a Date (the usual X Axis value of a TickChart) and a long (the actual value of X on the axis)
 */
// NOT realistically thread safe
public class TickPriceTimeAxisConverter {
  /**
   * Each trading day becomes one contiguous block on the axis. Nights and days missing from the
   * input take up no space.
   */
  private static final int START_OF_TRADING_HOUR = 10;
  private static final int END_OF_TRADING_HOUR = 16;
  /**
   * 16 - 10 = 6 hours, which is 21,600,000 ms per day block.
   */
  private static final long TRADING_SESSION_IN_MSEC = TimeUnit.HOURS.toMillis(END_OF_TRADING_HOUR - START_OF_TRADING_HOUR);

  private final List<Date> tradingStartsOfDays = new ArrayList<Date>();
  private long maxTimeValue;

  /**
   * Shared by all instances. Every helper overwrites its state, so calls must not interleave.
   */
  private static final Calendar reusableCalendar = new GregorianCalendar();

  public TickPriceTimeAxisConverter(Collection<Date> dates) {
    // With no dates there are no days. toTimeValue then throws for any date, and toDate returns
    // the current time.
    if (dates.size() == 0) {
      maxTimeValue = 0;
      return;
    }

    for (Date date : dates) {
      Date startOfTradingOnDay = truncToStartOfTrading(date);
      // Days are de-duplicated by their 10:00 start, so any number of dates on one day count as
      // one block.
      if (!tradingStartsOfDays.contains(startOfTradingOnDay)) {
        tradingStartsOfDays.add(startOfTradingOnDay);
      }
    }
    Collections.sort(tradingStartsOfDays);

    // For example, 3 distinct days gives 3 × 21,600,000 = 64,800,000.
    maxTimeValue = tradingStartsOfDays.size() * TRADING_SESSION_IN_MSEC;
  }

  public long getMinTimeValue() {
    return 0;
  }

  public long getMaxTimeValue() {
    return maxTimeValue;
  }

  public long getMajorTickUnits() {
    return TimeUnit.HOURS.toMillis(1);
  }

  /**
   * Converts a Date to a long value for an XYChart that has Numbers on x Axis
   */
  public long toTimeValue(Date date) {
    int daysSinceStart = tradingStartsOfDays.indexOf(truncToStartOfTrading(date));
    if (daysSinceStart < 0) {
      throw new IllegalArgumentException("Date not in list of days " + date.toString());
    }

    // Times before 10:00 clamp to 0, and times from 16:00 onward clamp to 21,599,999.
    long msecInTradingDay = msecInTradingDay(date);

    // For example, 11:30 on the second day is 1 × 21,600,000 + 5,400,000 = 27,000,000.
    return daysSinceStart * TRADING_SESSION_IN_MSEC + msecInTradingDay;
  }

  /**
   * Translates a X Axis value from a chart with Numbers on xaxis to a Date
   */
  public Date toDate(long timeValue) {
    if (tradingStartsOfDays.size() > 0) {
      int daysSinceStart = (int) (timeValue / TRADING_SESSION_IN_MSEC);
      if (daysSinceStart < tradingStartsOfDays.size()) {
        long unitsDueToTimeInDaySinceStartOfTrading = timeValue % TRADING_SESSION_IN_MSEC;
        long startOfTradingDayInInterval = tradingStartsOfDays.get(daysSinceStart).getTime();
        return new Date(startOfTradingDayInInterval + unitsDueToTimeInDaySinceStartOfTrading);
      }
      else {
        // A value past the last block maps to 24 hours after the last day's start.
        long millisecondsInDay = TimeUnit.DAYS.toMillis(1);
        return new Date(tradingStartsOfDays.get(tradingStartsOfDays.size() - 1).getTime() + millisecondsInDay);
      }
    }
    else {
      return new Date();
    }
  }

  /**
   * Converts a Date to the number of milliseconds since the START_OF_TRADING on the date
   */
  private long msecInTradingDay(Date date) {
    Date startOfDay = truncToStartOfTrading(date);
    long v  = limitToTradingHours(date).getTime() - startOfDay.getTime();
    if (v > TRADING_SESSION_IN_MSEC) {
      System.out.println("*****");
    }
    return v;
  }

  /**
   * Truncates date to be no less than start of trading hour, no greater than end of trading hour
   */
  private Date limitToTradingHours(Date date) {
    reusableCalendar.setTime(date);
    if (reusableCalendar.get(Calendar.HOUR_OF_DAY) < START_OF_TRADING_HOUR) {
      return truncToStartOfTrading(date);
    }
    else if (reusableCalendar.get(Calendar.HOUR_OF_DAY) >= END_OF_TRADING_HOUR) {
      return truncToEndOfTrading(date);
    }
    else {
      return date;
    }
  }

  private Date truncToStartOfTrading(Date date) {
    reusableCalendar.setTime(date);
    reusableCalendar.set(Calendar.HOUR_OF_DAY, START_OF_TRADING_HOUR);
    reusableCalendar.set(Calendar.MINUTE, 0);
    reusableCalendar.set(Calendar.SECOND, 0);
    reusableCalendar.set(Calendar.MILLISECOND, 0);
    return reusableCalendar.getTime();
  }

  private Date truncToEndOfTrading(Date date) {
    reusableCalendar.setTime(date);
    // Ending at 15:59:59.999 keeps the clamped value at most 1 ms short of the session, so it
    // stays inside its own day's block.
    reusableCalendar.set(Calendar.HOUR_OF_DAY, END_OF_TRADING_HOUR - 1);
    reusableCalendar.set(Calendar.MINUTE, 59);
    reusableCalendar.set(Calendar.SECOND, 59);
    reusableCalendar.set(Calendar.MILLISECOND, 999);
    return reusableCalendar.getTime();
  }

  /**
   * Whether the time value falls exactly on the start of a trading session on the Number axis
   */
  public boolean isStartOfTrading(long timeValue) {
    // True at 0 and at every day boundary, e.g. 21,600,000 or 43,200,000.
    if (timeValue % TRADING_SESSION_IN_MSEC == 0) {
      return true;
    }
    return false;
  }
}
