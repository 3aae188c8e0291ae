/*
 * Creates table cells that format Date values with a SimpleDateFormat pattern, defaulting to
 * "dd/MM/yyyy", and can tag each cell with a style class. The two shorter constructors chain into
 * the full one.
 */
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
    private final String styleClass;

    public DateCellFactory() {
        this("dd/MM/yyyy");
    }

    public DateCellFactory(String pattern) {
        this(pattern, null);
    }

    /**
     * @param styleClass added to every cell when not null
     */
    public DateCellFactory(String pattern, String styleClass) {
        this.pattern = pattern;
        this.styleClass = styleClass;
    }

    @Override
    public TableCell<S, Date> call(TableColumn<S, Date> column) {
        // A new SimpleDateFormat is built per cell, so no format instance is shared between cells.
        // The pattern is only parsed here, so a bad pattern fails when a cell is created, not at
        // construction.
        TableCell<S, Date> cell = new FormattedTableCell<>(CellFormats.with(new SimpleDateFormat(pattern)), null);
        if (styleClass != null) {
            cell.getStyleClass().add(styleClass);
        }
        return cell;
    }
}
