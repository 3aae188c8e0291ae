/*
 * A JavaFX table cell factory that shows Double values right-aligned with exactly four decimal
 * places. For example, 1.5 is shown as "1.5000" and 0.12345 is rounded to four places.
 */
package au.com.bravitro.trademax.client.widget.derivativeschain;

import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class DoubleCellFactory<S> implements Callback<TableColumn<S, Double>, TableCell<S, Double>> {

    private static class DoubleTableCell<S> extends AbstractTableCell<S, Double> {

        /**
         * One formatter is shared by every cell of every column. The pattern gives at least one
         * integer digit and exactly four fraction digits.
         */
        private static final NumberFormat numberFormat = new DecimalFormat("0.0000");

        private DoubleTableCell() {
            super();
            setAlignment(Pos.CENTER_RIGHT);
        }

        @Override
        protected void updateItemNotEmpty(@Nonnull Double quantity) {
            setText(numberFormat.format(quantity));
        }
    }

    @Override
    public TableCell<S, Double> call(TableColumn<S, Double> tableColumn) {
        // A new cell is made for each call, so cells never share state other than the static
        // formatter.
        return new DoubleTableCell<S>();
    }
}
