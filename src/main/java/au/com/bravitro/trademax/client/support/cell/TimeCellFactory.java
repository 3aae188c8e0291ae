package au.com.bravitro.trademax.client.support.cell;

import au.com.bravitro.trademax.client.support.format.Formats;

import java.text.DateFormat;
import java.util.Date;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * The time of day of a date; without a format as 24-hour hours, minutes and seconds.
 */
public class TimeCellFactory<S> implements Callback<TableColumn<S, Date>, TableCell<S, Date>> {

    private final DateFormat format;

    public TimeCellFactory() {
        this(Formats.HH_MM_SS);
    }

    public TimeCellFactory(DateFormat format) {
        this.format = format;
    }

    @Override
    public TableCell<S, Date> call(TableColumn<S, Date> column) {
        return new FormattedTableCell<>(CellFormats.with(format), null);
    }
}
