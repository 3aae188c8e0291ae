package au.com.bravitro.trademax.client.support.bind;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

/**
 * A date property that mirrors a text property through a date format, both ways. Text that is no
 * date in the format gives null. The text property keeps this one alive.
 */
public class SimpleDateFormatProperty extends SimpleObjectProperty<Date> {

    private boolean updating;

    public SimpleDateFormatProperty(final Property<String> text, final SimpleDateFormat format) {
        set(parse(text.getValue(), format));
        text.addListener((observable, oldText, newText) -> {
            if (!updating) {
                updating = true;
                try {
                    set(parse(newText, format));
                } finally {
                    updating = false;
                }
            }
        });
        addListener((observable, oldDate, newDate) -> {
            if (!updating) {
                updating = true;
                try {
                    text.setValue(newDate == null ? null : format.format(newDate));
                } finally {
                    updating = false;
                }
            }
        });
    }

    private static Date parse(String text, SimpleDateFormat format) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
