/*
 * Creates right-aligned table cells that render BigDecimal amounts through the shared dollar
 * currency format. The right-align class is borrowed from BigDecimalCellFactory.
 */
package au.com.bravitro.trademax.client.support.cell;

import au.com.bravitro.trademax.client.support.format.Formats;

import java.math.BigDecimal;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Right-aligned dollar amounts to the cent, e.g. 1234.5 shows as "$1,234.50".
 */
public class DollarCellFactory<S> implements Callback<TableColumn<S, BigDecimal>, TableCell<S, BigDecimal>> {

    @Override
    public TableCell<S, BigDecimal> call(TableColumn<S, BigDecimal> column) {
        // Every cell wraps the same Formats.DOLLAR_CURRENCY_FORMAT instance, and no styler is
        // given.
        return new FormattedTableCell<>(CellFormats.with(Formats.DOLLAR_CURRENCY_FORMAT), null, BigDecimalCellFactory.RIGHT_ALIGN);
    }
}
