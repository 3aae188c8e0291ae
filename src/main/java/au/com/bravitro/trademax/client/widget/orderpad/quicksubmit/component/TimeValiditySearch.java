/*
 * Turns what a user types into an order's time validity. A query starting with a digit goes to
 * parse as an expiry date; anything else is prefix-matched against validity types. findMatches
 * builds ValiditySuggestion lists for a suggest box, and findExact resolves a single value or
 * null. parse tries three day-first patterns in order and fills any missing day context, year or
 * century from a Calendar. Each branch gets that Calendar by handing TimeProviderAspect a closure
 * around one of the static getCalendarFor methods.
 */
package au.com.bravitro.trademax.client.widget.orderpad.quicksubmit.component;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.orders.Order.TimeValidityType;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearch;
import au.com.bravitro.trademax.client.support.suggest.Suggestion;

import com.dionglobal.trademax.common.util.EnumUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TimeValiditySearch implements SuggestBoxSearch<TimeValidityAndExpiryDate> {

    // join points of the Calendar.getInstance() calls advised by TimeProviderAspect
    private static JoinPoint.StaticPart dayMonthCalendarCall;

    /**
     * Static part for the branch of parse where day and month were typed but no year.
     */
    private static JoinPoint.StaticPart yearCalendarCall;

    /**
     * Static part for the branch of parse where a full date was typed and its year may need a
     * century.
     */
    private static JoinPoint.StaticPart centuryCalendarCall;

    static {
        // Builds the three static parts once when the class loads. All three share the same
        // signature and differ only in their last argument.
        Factory factory = new Factory("TimeValiditySearch.java", TimeValiditySearch.class);
        dayMonthCalendarCall = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 104);
        yearCalendarCall = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 120);
        centuryCalendarCall = factory.makeSJP("method-call",
                factory.makeMethodSig("9", "getInstance", "java.util.Calendar", "", "", "", "java.util.Calendar"), 128);
    }

    /**
     * Used by both getSuggestionText and getReplacementText, so a chosen date goes back into the
     * box in the first parse pattern and parses again as a full date.
     */
    private static final DateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Tried in this order, most complete first, because SimpleDateFormat.parse(String) need not
     * consume the whole text. The "dd" pattern alone would accept "12/05" and drop the month.
     * "12/05" fails the first pattern for lack of a year and is taken by the second.
     */
    private static final List<SimpleDateFormat> parseFormats = Arrays.asList(
            new SimpleDateFormat("dd/MM/yyyy"),
            new SimpleDateFormat("dd/MM"),
            new SimpleDateFormat("dd"));

    @Override
    public void findMatches(String query, int maxResults, Callback<TimeValidityAndExpiryDate> callback) {
        List<ValiditySuggestion> suggestions = new ArrayList<ValiditySuggestion>();
        // An empty query falls to the else branch, where every prefix test succeeds, so all types
        // except DATE are listed.
        if (query.length() > 0 && Character.isDigit(query.charAt(0))) {
            Date expiryDate = parse(query);
            if (expiryDate != null) {
                // if it's partially parsed as a date try to find a date
                suggestions.add(new ValiditySuggestion(new TimeValidityAndExpiryDate(TimeValidityType.DATE, expiryDate), true));
            }
        }
        else {
            // Matching is case-sensitive against lower-case text, so the query is expected in
            // lower case. Types found by abbreviation are listed first, in enum declaration order,
            // because that is how EnumSet iterates.
            EnumSet<TimeValidityType> matches = EnumSet.noneOf(TimeValidityType.class);
            if ("ioc".startsWith(query)) {
                matches.add(TimeValidityType.IMMEDIATE_OR_CANCEL);
            }
            if ("fok".startsWith(query)) {
                matches.add(TimeValidityType.FILL_OR_KILL);
            }
            if ("gfd".startsWith(query)) {
                matches.add(TimeValidityType.GOOD_FOR_DAY);
            }
            if ("gtc".startsWith(query)) {
                matches.add(TimeValidityType.GOOD_TIL_CANCEL);
            }
            for (TimeValidityType type : matches) {
                boolean topHit = false;
                suggestions.add(new ValiditySuggestion(new TimeValidityAndExpiryDate(type, null), topHit));
            }

            // Remaining types other than DATE are matched by the prefix of their lower-cased
            // camel-case name. Using the complement stops a type already found by abbreviation
            // from being listed twice.
            for (TimeValidityType type : EnumSet.complementOf(matches)) {
                if (type != TimeValidityType.DATE && EnumUtil.getNameAsCamelCase(type).toLowerCase().startsWith(query) ) {
                    boolean topHit = false;
                    suggestions.add(new ValiditySuggestion(new TimeValidityAndExpiryDate(type, null), topHit));
                }
            }
        }
        // A lone suggestion is made the top hit; when there are several, none is.
        if (suggestions.size() == 1) {
            suggestions.iterator().next().setTopHit(true);
        }
        // When nothing matched, including a digit query that no pattern could parse, every
        // non-DATE type is offered instead, none as top hit.
        if (suggestions.isEmpty()) {
            for (TimeValidityType type : EnumSet.complementOf(EnumSet.of(TimeValidityType.DATE))) {
                suggestions.add(new ValiditySuggestion(new TimeValidityAndExpiryDate(type, null), false));
            }
        }
        callback.onSuggestionsReady(query, new Response<TimeValidityAndExpiryDate>(this, suggestions, false));
    }

    /**
     * Uses the same date-or-name split as findMatches, but a name must match whole: the query must
     * equal a type's lower-cased camel-case name. The abbreviations are not tried, and DATE is not
     * excluded. The callback gets null when nothing matches.
     */
    @Override
    public void findExact(String query, FindExactCallback<TimeValidityAndExpiryDate> callback) {
        TimeValidityAndExpiryDate timeValidityAndExpiryDate = null;
        if (query.length() > 0 && Character.isDigit(query.charAt(0))) {
            Date expiryDate = parse(query);
            if (expiryDate != null) {
                // if it's partially parsed as a date try to find a date
                 timeValidityAndExpiryDate = new TimeValidityAndExpiryDate(TimeValidityType.DATE, expiryDate);
            }
        }
        else {
            for (TimeValidityType type : TimeValidityType.values()) {
                if (EnumUtil.getNameAsCamelCase(type).toLowerCase().equals(query)) {
                    timeValidityAndExpiryDate = new TimeValidityAndExpiryDate(type, null);
                    break;
                }
            }
        }
        callback.onComplete(timeValidityAndExpiryDate);
    }

    /**
     * Returns the first successful parse, adjusted for missing fields, or null when all three
     * patterns throw. SimpleDateFormat fills missing fields with epoch defaults (January 1970),
     * which is why each branch replaces them.
     */
    private Date parse(String query) {
        for (SimpleDateFormat format : parseFormats) {
            try {
                Date date = format.parse(query);
                String pattern = format.toPattern();
                // Which fields were typed is read from the pattern that succeeded, not from the
                // text itself.
                boolean yearUnspecified = pattern.indexOf('y') < 0;
                boolean monthUnspecified = pattern.indexOf('M') < 0;
                if (yearUnspecified && monthUnspecified) {
                    /*
                     *  We've entered a day, not a month or year.  We could either be entering today's date (default)
                     *  or a future date
                     */
                    JoinPoint point = Factory.makeJP(dayMonthCalendarCall, this, null);
                    // The closure wraps getCalendarForDayMonth, which returns
                    // Calendar.getInstance(). The Calendar handed back by the aspect is then
                    // reused to build the result.
                    Calendar now = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(
                            new TimeValiditySearchCalendarClosure1(new Object[] {this, point}).linkClosureAndJoinPoint(4096));
                    // Today's day, month and year must be read before setTime overwrites this
                    // Calendar with the parsed date.
                    int curdate = now.get(Calendar.DAY_OF_MONTH);
                    int currentMonth = now.get(Calendar.MONTH);
                    int currentYear = now.get(Calendar.YEAR);
                    now.setTime(date);
                    int explicitDate = now.get(Calendar.DAY_OF_MONTH);
                    // set the current year and month, from day 1 so a short month does not roll over
                    now.set(Calendar.DAY_OF_MONTH, 1);
                    now.set(Calendar.MONTH, currentMonth);
                    now.set(Calendar.YEAR, currentYear);
                    // if date specified was before the current date, treat it as next month
                    if (explicitDate < curdate) {
                        now.add(Calendar.MONTH, 1);
                    }
                    // move on to the first month long enough to hold the typed day
                    while (now.getActualMaximum(Calendar.DAY_OF_MONTH) < explicitDate) {
                        now.add(Calendar.MONTH, 1);
                    }
                    // Example: on the 20th, typing 5 gives the 5th of next month and typing 20
                    // gives today. Typing 31 on the 10th of a 30-day month moves on to the next
                    // month that has a 31st.
                    now.set(Calendar.DAY_OF_MONTH, explicitDate);
                    return now.getTime();
                }
                else if (yearUnspecified) {
                    /*
                     * We haven't entered a year, so the entered day and month are taken in the current year
                     */
                    JoinPoint point = Factory.makeJP(yearCalendarCall, this, null);
                    // Only the current year is needed, so it is read before setTime replaces the
                    // time. Day and month keep the typed values, even when that puts the date
                    // earlier in the year than today.
                    Calendar now = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(
                            new TimeValiditySearchCalendarClosure3(new Object[] {this, point}).linkClosureAndJoinPoint(4096));
                    int currentYear = now.get(Calendar.YEAR);
                    now.setTime(date);
                    // set the current year
                    now.set(Calendar.YEAR, currentYear);
                    return now.getTime();
                }
                else if (yearUnspecified) {
                    return date;
                }
                else {
                    // A full date was typed. With yyyy, SimpleDateFormat takes the digits
                    // literally, so a two-digit year such as 07 parses as year 7.
                    JoinPoint point = Factory.makeJP(centuryCalendarCall, this, null);
                    Calendar now = (Calendar) TimeProviderAspect.aspectOf().serverTimeOffsetCalendar(
                            new TimeValiditySearchCalendarClosure5(new Object[] {this, point}).linkClosureAndJoinPoint(4096));
                    int currentYear = now.get(Calendar.YEAR);
                    now.setTime(date);
                    int year = now.get(Calendar.YEAR);
                    // a short year is placed in the current century
                    if (year < 100) {
                        // Example: with a current year of 2150, 2150 / 100 * 100 is 2100, so a
                        // typed 07 becomes 2107. Years of 100 or more are kept as parsed.
                        now.set(Calendar.YEAR, currentYear / 100 * 100 + year);
                        date = now.getTime();
                    }
                    return date;
                }
            }
            catch (ParseException e) {
            }
        }
        // Reached only when every pattern threw ParseException.
        return null;
    }

    /**
     * Wraps one candidate for the suggest box. topHit stays mutable so findMatches can promote a
     * lone result after the list is built.
     */
    public static class ValiditySuggestion implements Suggestion<TimeValidityAndExpiryDate> {

        private final TimeValidityAndExpiryDate timeValidityAndExpiryDate;

        private boolean topHit;

        public ValiditySuggestion(TimeValidityAndExpiryDate timeValidityAndExpiryDate, boolean topHit) {
            super();
            this.timeValidityAndExpiryDate = timeValidityAndExpiryDate;
            this.topHit = topHit;
        }

        @Override
        public String getSuggestionText() {
            // A non-null expiry date shows as dd/MM/yyyy; otherwise the type's camel-case name is
            // shown.
            if (timeValidityAndExpiryDate.getExpiryDate() != null) {
                return displayFormat.format(timeValidityAndExpiryDate.getExpiryDate());
            }
            else {
                return EnumUtil.getNameAsCamelCase(timeValidityAndExpiryDate.getTimeValidity());
            }
        }

        /**
         * Gives the same text as getSuggestionText, so what is inserted matches what was listed.
         */
        @Override
        public String getReplacementText() {
            if (timeValidityAndExpiryDate.getExpiryDate() != null) {
                return displayFormat.format(timeValidityAndExpiryDate.getExpiryDate());
            }
            else {
                return EnumUtil.getNameAsCamelCase(timeValidityAndExpiryDate.getTimeValidity());
            }

        }

        @Override
        public boolean isTopHit() {
            return topHit;
        }

        @Override
        public TimeValidityAndExpiryDate getUnderlyingObject() {
            return timeValidityAndExpiryDate;
        }

        public void setTopHit(boolean topHit) {
            this.topHit = topHit;
        }

    }

    /**
     * These bodies are run through the closure classes' run methods; each returns
     * Calendar.getInstance().
     */
    static final Calendar getCalendarForDayMonth(TimeValiditySearch search, JoinPoint point) {
        return Calendar.getInstance();
    }

    static final Calendar getCalendarForYear(TimeValiditySearch search, JoinPoint point) {
        return Calendar.getInstance();
    }

    static final Calendar getCalendarForCentury(TimeValiditySearch search, JoinPoint point) {
        return Calendar.getInstance();
    }

}
