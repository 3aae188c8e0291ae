/*
 * Keeps the jfxtras calendar property and a Date property in step in both directions. A calendar
 * set through the picker or by typing becomes a Date, moved to the start or end of its day when a
 * time behaviour is set. A Date set by code becomes a calendar with no such move. The updating
 * flag stops each listener from setting off the other.
 */
package au.com.bravitro.trademax.client.support.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import jfxtras.scene.control.CalendarTextField;

/**
 * A date field with a picker that holds its value as a {@link Date} as well as a calendar. Dates
 * that the user enters get the time of day of the {@link TimeBehaviour}, if one is set.
 */
public class DateTextField extends CalendarTextField {

    private final ObjectProperty<Date> dateValue = new SimpleObjectProperty<>(this, "dateValue");
    private TimeBehaviour timeBehaviour;
    /**
     * True while one listener writes the other property, so that write does not echo back and
     * loop.
     */
    private boolean updating;

    public DateTextField() {
        setDateFormat(new SimpleDateFormat("dd/MM/yyyy"));
        calendarProperty().addListener((observable, oldCalendar, calendar) -> {
            if (!updating) {
                updating = true;
                try {
                    // Only this direction applies the time behaviour, so a Date given to
                    // setDateValue keeps its own time of day; with END_OF_DAY, picking a date
                    // yields its last millisecond.
                    dateValue.set(calendar == null ? null : applyTimeBehaviour(calendar.getTime()));
                } finally {
                    updating = false;
                }
            }
        });
        dateValue.addListener((observable, oldDate, date) -> {
            if (!updating) {
                updating = true;
                try {
                    setCalendar(date == null ? null : calendarOf(date));
                } finally {
                    updating = false;
                }
            }
        });
    }

    private Date applyTimeBehaviour(Date date) {
        if (timeBehaviour == TimeBehaviour.START_OF_DAY) {
            return DateUtil.startOfDay(date);
        }
        if (timeBehaviour == TimeBehaviour.END_OF_DAY) {
            return DateUtil.endOfDay(date);
        }
        return date;
    }

    private static Calendar calendarOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public ObjectProperty<Date> dateValueProperty() {
        return dateValue;
    }

    public Date getDateValue() {
        return dateValue.get();
    }

    public void setDateValue(Date date) {
        dateValue.set(date);
    }

    /** The same as {@link #getDateValue()}. */
    public Date getValue() {
        return getDateValue();
    }

    /**
     * Affects only later calendar changes; the Date already held is left as it is.
     */
    public void setTimeBehaviour(TimeBehaviour timeBehaviour) {
        this.timeBehaviour = timeBehaviour;
    }
}
