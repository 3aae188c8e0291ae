package au.com.bravitro.trademax.client.widget.tr.currencies;

import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.format.Formats;

import java.math.BigDecimal;

import javax.annotation.Nonnull;

/**
 * A JavaFX {@link javafx.scene.control.Cell} that shows currency values. These
 * cells have styles so that the cell text reflects the change in bid price.
 * i.e.: coloured green if the price changed positive and coloured red if it
 * changed negative. These styles are removed if the change goes to zero change.
 * 
 * The {@link TRCurrenciesRow.ExchangeRateCellValue} is used as the value of the
 * cell item, as it provided the bid, change, scaling and crossing status.
 * 
 * A 'CROSSING' or identity value is currency i.e.: AUDAUD=X which is not shown.
 */
public class ExchangeRateCell extends AbstractTableCell<TRCurrenciesRow, TRCurrenciesRow.ExchangeRateCellValue> {

    public static final String CROSSING_CELL_STYLE = "table-view-column-cross";

    public ExchangeRateCell() {
        getStyleClass().add("right-align-cell");
    }

    @Override
    protected void updateItemEmpty() {
        super.updateItemEmpty();
        // A reused cell that becomes empty must drop the crossing style.
        StyleClassUtils.removeStyleClass(this, CROSSING_CELL_STYLE);
    }

    @Override
    protected void updateItemNotEmpty(@Nonnull TRCurrenciesRow.ExchangeRateCellValue value) {
        if (value.isCrossing()) {
            StyleClassUtils.addStyleClass(this, CROSSING_CELL_STYLE);
        } else {
            if (value.getBid() != null) {
                final BigDecimal bid;

                // A null or zero scaling shows the bid unscaled, which also avoids a divide by
                // zero. Otherwise the bid is divided and rounded half up to 4 places, e.g. bid
                // 12345 with scaling 100 shows 123.4500.
                if (value.getScaling() != null && (value.getScaling().signum() != 0)) {
                    bid = value.getBid().divide(value.getScaling(), 4, BigDecimal.ROUND_HALF_UP);
                } else {
                    bid = value.getBid();
                }

                setText(Formats.CURRENCY_FORMAT.format(bid));

                // A null change leaves whatever colour class the cell already had.
                if (value.getChange() != null) {
                    // The two colour classes are kept mutually exclusive, and a zero change clears
                    // both.
                    if (value.getChange().signum() > 0) {
                        StyleClassUtils.removeStyleClass(this, "watchListNegativeNumber");
                        StyleClassUtils.addStyleClass(this, "watchListPositiveNumber");
                    } else if (value.getChange().signum() < 0) {
                        StyleClassUtils.addStyleClass(this, "watchListNegativeNumber");
                        StyleClassUtils.removeStyleClass(this, "watchListPositiveNumber");
                    } else {
                        StyleClassUtils.removeStyleClass(this, "watchListNegativeNumber");
                        StyleClassUtils.removeStyleClass(this, "watchListPositiveNumber");
                    }
                }
            } else {
                setText(null);
            }

            // Cells are reused across items, so a cell that last showed a crossing must lose that
            // style here.
            StyleClassUtils.removeStyleClass(this, CROSSING_CELL_STYLE);
        }
    }
}
