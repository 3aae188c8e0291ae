/*
 * Lays out dates on a JavaFX chart axis one equal step apart, so gaps in time leave no gaps on
 * screen. Two lists drive it: allDates holds the full set and visibleDates the subset now shown,
 * which zoomIn narrows and resetZoom restores. Layout passes a two-element array of the visible
 * list and the spacing through autoRange, setRange and getRange. A date's screen position is
 * firstDatePos plus its index times categorySpacing. Tick computation picks both the tick dates
 * and the label pattern for the current ChartInterval, and getTickMarkLabel formats with whichever
 * pattern was set last.
 */
package au.com.bravitro.trademax.client.widget.charts;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.chart.Axis;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.JoinPoint.StaticPart;
import org.aspectj.runtime.reflect.Factory;

/**
 * Custom implementation of Axis that
 * <ul>
 * <li>maintains categories dates along x axis</li>
 * <li>Allows to zoom in by showing dates from a subset date range
 * <li>Plots dates uniformly (without gaps) along x axis
 */
public class ChartDateAxis extends Axis<Date> {

    /**
     * Unzoomed list; getIndexRelativeToUnzoomed uses it to place dates that lie outside the
     * visible subset.
     */
    private ObservableList<Date> allDates = FXCollections.emptyObservableList();    // Only the visible portion are plotted
    /**
     * When a new list is set, invalidated moves itemsListener from the previous list to the new
     * one, so only the current list is observed; setting the same instance again does nothing.
     */
    private ObjectProperty<ObservableList<Date>> visibleDates = new ObjectPropertyBase<ObservableList<Date>>(FXCollections.emptyObservableList()) {
        // Starts null, so the initial empty list never gets the listener; the first set attaches
        // it.
        ObservableList<Date> old;

        @Override
        protected void invalidated() {
            final ObservableList<Date> newItems = get();
            if (old == newItems) {
                return;
            } else {
                if (old != null) {
                    old.removeListener(itemsListener);
                }
                if (newItems != null) {
                    newItems.addListener(itemsListener);
                }
                old = newItems;
            }
        }

        @Override
        public Object getBean() {
            return ChartDateAxis.this;
        }

        @Override
        public String getName() {
            return "dates";
        }
    };
    /**
     * Screen distance between neighbouring dates, written by setRange, or by calculateNewSpacing
     * when auto ranging is off.
     */
    private double categorySpacing;
    private double firstDatePos = 1.0d;// Position of the first date on the axis
    /**
     * Replaced on every tick computation by the pattern that matches the current interval.
     */
    private SimpleDateFormat dateFormatForTickLabels = new SimpleDateFormat("dd/MM/yy");

    private ChartInterval interval = ChartInterval._3m;

    // listener for data changes in data model
    private ListChangeListener<Date> itemsListener = new ListChangeListener<Date>() {
        @Override
        public void onChanged(Change<? extends Date> c) {
            // Any change to the observed list makes that list the full set as well, so edits made
            // while zoomed in turn the zoomed subset into allDates.
            allDates = visibleDates.get();
            requestAxisLayout();
        }
    };

    /**
     * Plain calendar construction that ChartDateAxisCalendarClosure.run returns when
     * TimeProviderAspect runs the closure.
     */
    static final GregorianCalendar createGregorianCalendar(
            ChartDateAxis axis,
            JoinPoint joinPoint) {
        return new GregorianCalendar();
    }

    /**
     * Uses the same instance for the full and the visible list, which attaches the listener; auto
     * ranging is left unchanged.
     */
    public final void setDates(ObservableList<Date> values) {
        allDates = values;
        visibleDates.set(values);
        requestAxisLayout();
    }

    public final ObservableList<Date> getDates() {
        return visibleDates.get();
    }

    /**
     * Computes the range of the visible dates together with the spacing needed to fit them on the axis.
     *
     * @param length The length of the axis in screen coordinates
     */
    @Override
    protected Object autoRange(double length) {
        // Example: an axis length of 500 with 11 dates gives a spacing of (500 - 1) / 10 = 49.9.
        double newCategorySpacing = calculateNewSpacing(length, visibleDates.get());
        return new Object[]{visibleDates.get(), newCategorySpacing};
    }

    @Override
    protected void setRange(Object range, boolean animate) {
        // The range is the array built by autoRange or getRange: element 0 is the date list,
        // element 1 a Double spacing.
        final Object[] rangeArray = (Object[]) range;
        List<Date> dates = (List<Date>) rangeArray[0];
        if (dates == null) {
            dates = Collections.emptyList();
        }
        // The axis keeps the list it was given when that list is observable, so later edits to it
        // are observed; any other list is copied.
        final double categorySpacing = (Double) rangeArray[1];
        this.visibleDates.set(dates instanceof ObservableList
                ? (ObservableList<Date>) dates
                : FXCollections.<Date>observableArrayList(dates));
        this.categorySpacing = categorySpacing;
    }

    @Override
    protected Object getRange() {
        return new Object[]{visibleDates.get(), categorySpacing};
    }

    private double calculateNewSpacing(double length, List<Date> dates) {
        double newCategorySpacing = 1.0d;
        if (dates != null) {
            // With zero or one date the divisor is 0, so the spacing falls back to 1 instead of
            // dividing by zero.
            double numberOfDates = Math.max(dates.size() - 1, 0);
            newCategorySpacing = (numberOfDates == 0) ? 1 : (length - firstDatePos) / numberOfDates;
        }
        // With auto ranging off, the spacing is stored at once; with it on, the field changes only
        // when setRange receives this result.
        if (!isAutoRanging()) {
            categorySpacing = newCategorySpacing;
        }
        return newCategorySpacing;
    }

    /**
     * Current position on the axis where the value 'zero' is located
     *
     * @return The current position of zero on the axis
     */
    @Override
    public double getZeroPosition() {
        // Category dates have no zero value, so NaN is returned.
        return Double.NaN;
    }

    @Override
    public double getDisplayPosition(Date value) {
        // With nothing visible every date maps to Double.MIN_VALUE, a tiny positive position at
        // the start of the axis.
        if (visibleDates.get().size() == 0) {
            return Double.MIN_VALUE;
        }
        final int indexRelativeToUnzoomed = getIndexRelativeToUnzoomed(value);
        // Dates missing from both lists are sent to negative infinity, off the axis.
        if (indexRelativeToUnzoomed == Integer.MIN_VALUE) {
            return Double.NEGATIVE_INFINITY;
        } else {
            // Example: firstDatePos 1, spacing 49.9 and index 3 give 1 + 3 * 49.9 = 150.7.
            return firstDatePos + indexRelativeToUnzoomed * categorySpacing;
        }
    }

    @Override
    public Date getValueForDisplay(double displayPosition) {
        // Positions beyond the axis width give null; inside it, position 100 with spacing 49.9
        // gives (100 - 1) / 49.9 ≈ 1.98, which toRealValue rounds to index 2.
        if (displayPosition < 0 || displayPosition > getWidth()) {
            return null;
        } else {
            final double d = (displayPosition - firstDatePos) / categorySpacing;
            return toRealValue(d);
        }
    }

    @Override
    public boolean isValueOnAxis(Date value) {
        return visibleDates.get().contains(value);
    }

    @Override
    public double toNumericValue(Date value) {
        // The numeric value is the date's index, not its time, which keeps dates evenly spaced.
        return getIndexRelativeToUnzoomed(value);
    }

    @Override
    public Date toRealValue(double value) {
        // Rounds to the nearest index; anything outside the visible list gives null.
        int index = (int) Math.round(value);
        if (index >= 0 && index < visibleDates.get().size()) {
            return visibleDates.get().get(index);
        } else {
            return null;
        }
    }

    /**
     * Returns the visible index when the date is shown; otherwise an index measured from the
     * visible window in allDates. Example: with 10 dates and the window at full indexes 3 to 6 (4
     * dates), full index 1 gives 1 - 3 = -2 and full index 8 gives 8 - 6 + 4 = 6. A date inside
     * the window but not visible gives -1, and a date absent from allDates gives
     * Integer.MIN_VALUE.
     */
    private int getIndexRelativeToUnzoomed(Date value) {
        int index = visibleDates.get().indexOf(value);
        if (index < 0) {
            // The visible list must hold at least one date here; getDisplayPosition checks that
            // before calling.
            int lower = allDates.indexOf(visibleDates.get().get(0));
            int indexInAll = allDates.indexOf(value);
            if (indexInAll == -1) {
                index = Integer.MIN_VALUE;
            } else if (indexInAll < lower) {
                index = indexInAll - lower;
            } else {
                final int upper = allDates.indexOf(visibleDates.get().get(visibleDates.get().size() - 1));
                if (indexInAll > upper) {
                    index = indexInAll - upper + visibleDates.get().size();
                } else {
                    index = -1;
                }
            }
        }
        return index;
    }

    /**
     * Starts unzoomed and turns auto ranging on, so layout recomputes the spacing through
     * autoRange.
     */
    public void setInitialCategories(ObservableList<Date> dates) {
        allDates = dates;
        this.visibleDates.set(dates);

        setAutoRanging(true);
    }

    /**
     * Turns auto ranging off before showing the subset; allDates is kept so dates outside the
     * subset can still be placed relative to it.
     */
    public void zoomIn(ObservableList<Date> subsetDates) {
        setAutoRanging(false);
        this.visibleDates.set(subsetDates);
        invalidateRange(subsetDates);
    }

    /**
     * Auto ranging stays off after a reset.
     */
    public void resetZoom() {
        this.visibleDates.set(allDates);
        invalidateRange(allDates);
    }

    public double getCategorySpacing() {
        return this.categorySpacing;
    }

    /**
     * Returns the dates of the given range that get a tick mark, depending on the current interval.
     *
     * @return List of the dates that get a tick label
     */
    @Override
    protected List<Date> calculateTickValues(final double length, final Object range) {
        final Object[] rangeArray = (Object[]) range;
        // Takes the dates from the range argument, not from the property; the local name hides the
        // field.
        List<Date> visibleDates = (List<Date>) rangeArray[0];
        if (visibleDates == null) {
            visibleDates = Collections.emptyList();
        }
        return getDatesWithTickLabel(visibleDates);
    }

    public void setInterval(ChartInterval interval) {
        this.interval = interval;
    }

    private List<Date> getDatesWithTickLabel(List<Date> dates) {
        // An empty list is returned as is, and the label pattern keeps its previous value.
        if (dates.size() == 0)
            return dates;
        // Each interval sets a label pattern and a bucket size; the default makes every date a
        // tick, labelled dd/MM/yy.
        switch (interval) {
            case _1d:
                dateFormatForTickLabels = new SimpleDateFormat("HH:mm");
                return getIntervalStartDates(dates, AxisResolution.HALF_HOUR);
            case _2d:
                dateFormatForTickLabels = new SimpleDateFormat("EEE HH:mm");
                return getIntervalStartDates(dates, AxisResolution.HALF_HOUR);
            case _5d:
            case _10d:
                dateFormatForTickLabels = new SimpleDateFormat("EEE HH:mm");
                return getIntervalStartDates(dates, AxisResolution.HOUR);
            case _3m:
                dateFormatForTickLabels = new SimpleDateFormat("dd MMM");
                return getIntervalStartDates(dates, AxisResolution.WEEK);
            case _6m:
            case _12m:
                dateFormatForTickLabels = new SimpleDateFormat("MMM ''yy");
                return getIntervalStartDates(dates, AxisResolution.MONTH);
            case _2y:
                dateFormatForTickLabels = new SimpleDateFormat("MMM");
                return getIntervalStartDates(dates, AxisResolution.MONTH);
            case _5y:
            case _10y:
                dateFormatForTickLabels = new SimpleDateFormat("yyyy");
                return getIntervalStartDates(dates, AxisResolution.YEAR);
            default:
                dateFormatForTickLabels = new SimpleDateFormat("dd/MM/yy");
                return dates;
        }
    }

    /**
     * Keeps the first date and each date whose bucket differs from the bucket before it. Example
     * with MONTH: 28 Jan, 30 Jan, 2 Feb, 3 Feb give ticks 28 Jan and 2 Feb. The list must be
     * non-empty, which getDatesWithTickLabel ensures.
     */
    private List<Date> getIntervalStartDates(List<Date> dates, AxisResolution axisResolution) {
        List<Date> firstDatesOfInterval = new ArrayList<>();
        firstDatesOfInterval.add(dates.get(0));
        int previousValueInInterval = getValueInInterval(dates.get(0), axisResolution);
        for (int i = 1; i < dates.size(); i++) {
            int valueInInterval = getValueInInterval(dates.get(i), axisResolution);
            if (valueInInterval != previousValueInInterval) {
                firstDatesOfInterval.add(dates.get(i));
                previousValueInInterval = valueInInterval;
            }
        }
        return firstDatesOfInterval;
    }

    private int getValueInInterval(Date date, AxisResolution axisResolution) {
        // the calendar is created through the time provider aspect, which applies the server time offset
        JoinPoint point = Factory.makeJP(calendarConstructorJp, this, null);
        GregorianCalendar cal = (GregorianCalendar) TimeProviderAspect.aspectOf().serverTimeOffsetGregorian(
                new ChartDateAxisCalendarClosure(new Object[]{this, point}).linkClosureAndJoinPoint(4096));
        // The calendar is read only by the WEEK, MONTH, YEAR and default cases; the time-based
        // cases use the raw milliseconds.
        cal.setTime(date);
        long time = date.getTime();
        switch (axisResolution) {
            case _10MIN:
                return (int) TimeUnit.MINUTES.convert(time * 10, TimeUnit.MILLISECONDS);
            case HALF_HOUR:
                // Doubling the milliseconds before converting to hours counts half hours since the
                // epoch; 90 minutes gives 3.
                return (int) TimeUnit.HOURS.convert(time * 2, TimeUnit.MILLISECONDS);
            case HOUR:
                return (int) TimeUnit.HOURS.convert(time, TimeUnit.MILLISECONDS);
            case WEEK:
                // Adding the year scaled by 52 makes the value change when either the week or the
                // year changes.
                return cal.get(Calendar.WEEK_OF_YEAR) + 52 * cal.get(Calendar.YEAR);
            case MONTH:
                return cal.get(Calendar.MONTH) + 12 * cal.get(Calendar.YEAR);
            case YEAR:
                return cal.get(Calendar.YEAR);
            default:
                // Day of year plus the year's length times the year gives a distinct number for
                // each calendar day.
                return cal.get(Calendar.DAY_OF_YEAR) + cal.getActualMaximum(Calendar.DAY_OF_YEAR) * cal.get(Calendar.YEAR);
        }
    }

    @Override
    protected String getTickMarkLabel(Date value) {
        String label = dateFormatForTickLabels.format(value);
        // A label of exactly "Jan", which the _2y "MMM" pattern produces for January in an English
        // locale, gets a two-digit year to mark the year change.
        if (label.equals("Jan")) {
            return new SimpleDateFormat("MMM yy").format(value);
        }
        return label;
    }

    enum AxisResolution {
        _10MIN, HALF_HOUR, HOUR, WEEK, MONTH, YEAR
    }

    /**
     * Describes the GregorianCalendar constructor call; built once and reused for each join point
     * that getValueInInterval creates.
     */
    private static StaticPart calendarConstructorJp;

    private static void initJoinPoints() {
        Factory factory = new Factory("ChartDateAxis.java", ChartDateAxis.class);
        calendarConstructorJp = factory.makeSJP("constructor-call",
                factory.makeConstructorSig("1", "java.util.GregorianCalendar", "", "", ""), 297);
    }

    static {
        // Runs when the class is initialized, so calendarConstructorJp is set before any instance
        // can use it.
        initJoinPoints();
    }
}
