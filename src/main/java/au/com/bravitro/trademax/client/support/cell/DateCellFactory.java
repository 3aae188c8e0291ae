package au.com.bravitro.trademax.client.support.cell;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Dates through a SimpleDateFormat pattern; without one as day/month/four-digit year.
 */
public class DateCellFactory<S> implements Callback<TableColumn<S, Date>, TableCell<S, Date>> {

    private final String pattern;

    public DateCellFactory() {
        this("dd/MM/yyyy");
    }

    public DateCellFactory(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public TableCell<S, Date> call(TableColumn<S, Date> column) {
        return new FormattedTableCell<>(CellFormats.with(new SimpleDateFormat(pattern)), null);
    }
}
