package au.com.bravitro.trademax.client.support.cell;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Right-aligned dollar amounts with at least two and up to six decimals, e.g. 0.0125 shows as
 * "$0.0125".
 */
public class PreciseDollarCellFactory<S> implements Callback<TableColumn<S, BigDecimal>, TableCell<S, BigDecimal>> {

    @Override
    public TableCell<S, BigDecimal> call(TableColumn<S, BigDecimal> column) {
        return new FormattedTableCell<>(CellFormats.with(new DecimalFormat("$#,##0.00####")), null, BigDecimalCellFactory.RIGHT_ALIGN);
    }
}
