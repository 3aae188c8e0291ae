/*
 * Renders one yield cell: a dash for a column without an instrument, or else the formatted yield
 * with a positive or negative style class chosen from the sign of the change. The text is blank
 * for empty rows, null values or a missing yield.
 */
package au.com.bravitro.trademax.client.widget.tr.interestrates;

import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.format.Formats;

import javafx.scene.control.TableCell;

public class YieldCell extends TableCell<TRInterestRatesRow, TRInterestRatesRow.YieldCellValue> {

    public YieldCell() {
        // Style class used to right-align the numbers.
        getStyleClass().add("right-align-cell");
    }

    @Override
    protected void updateItem(TRInterestRatesRow.YieldCellValue value, boolean empty) {
        // The superclass call keeps the cell's item and empty state in step before the text is
        // set.
        super.updateItem(value, empty);

        if (!empty && value != null) {
            if (value.isUndefined()) {
                setText("-");
            } else if (value.getYield() != null) {
                // The yield is formatted with the shared currency format.
                setText(Formats.CURRENCY_FORMAT.format(value.getYield()));
                if (value.getChange() != null) {
                    // A nonzero change keeps exactly one of the two classes: a change of 0.05 has
                    // signum 1, which adds the positive class and removes the negative one, and
                    // -0.02 does the reverse. A change of zero removes both.
                    if (value.getChange().signum()>0) {
                        StyleClassUtils.removeStyleClass(this, "watchListNegativeNumber");
                        StyleClassUtils.addStyleClass(this, "watchListPositiveNumber");
                    } else if (value.getChange().signum()<0) {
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
        } else {
            setText(null);
        }
    }
}
