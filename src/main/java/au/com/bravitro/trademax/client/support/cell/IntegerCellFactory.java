/*
 * Creates right-aligned table cells for Integer values through the shared units format in Formats,
 * with no value-dependent styling. The right-align class is reused from BigDecimalCellFactory.
 */
package au.com.bravitro.trademax.client.support.cell;

import au.com.bravitro.trademax.client.support.format.Formats;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Right-aligned whole numbers with grouping, e.g. 1234567 shows as "1,234,567".
 */
public class IntegerCellFactory<S> implements Callback<TableColumn<S, Integer>, TableCell<S, Integer>> {

    @Override
    public TableCell<S, Integer> call(TableColumn<S, Integer> column) {
        return new FormattedTableCell<>(CellFormats.with(Formats.UNITS_FORMAT), null, BigDecimalCellFactory.RIGHT_ALIGN);
    }
}
