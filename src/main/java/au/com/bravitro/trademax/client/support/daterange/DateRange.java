package au.com.bravitro.trademax.client.support.daterange;

import au.com.bravitro.trademax.client.support.date.DateUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.NotNull;

/**
 * A from and a to date, with the rules a search range is checked against: both are set and from
 * is not after to; the groups {@link MustBeInPast} and {@link DateRangeMax7Days} add rules.
 */
public class DateRange {

    /** Validation group: the range does not start after today. */
    public interface MustBeInPast {
    }

    /** Validation group: the range spans at most seven days. */
    public interface DateRangeMax7Days {
    }

    private final Date from;
    private final Date to;

    public DateRange(Date from, Date to) {
        this.from = from;
        this.to = to;
    }

    @NotNull(message = "Enter a from date")
    public Date getFrom() {
        return from;
    }

    @NotNull(message = "Enter a to date")
    public Date getTo() {
        return to;
    }

    @AssertTrue(message = "The from date must not be after the to date")
    public boolean isFromNotAfterTo() {
        return from == null || to == null || !from.after(to);
    }

    @AssertTrue(message = "The dates must not be in the future", groups = MustBeInPast.class)
    public boolean isInPast() {
        Date endOfToday = DateUtil.endOfDay(new Date());
        return (from == null || !from.after(endOfToday)) && (to == null || !DateUtil.startOfDay(to).after(endOfToday));
    }

    @AssertTrue(message = "The range must not be longer than 7 days", groups = DateRangeMax7Days.class)
    public boolean isAtMost7Days() {
        return from == null || to == null
                || DateUtil.startOfDay(to).getTime() - DateUtil.startOfDay(from).getTime() <= TimeUnit.DAYS.toMillis(7);
    }
}
