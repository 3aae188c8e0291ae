/*
 * Right-aligned table cell that formats utilisation percentages and marks values strictly above
 * 100 with the negativeNumber style class; empty or null cells clear both the text and the class.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.cells;

import au.com.bravitro.trademax.client.support.format.Formats;

import java.math.BigDecimal;

import javafx.scene.control.TableCell;

/**
 * For cell rendering of utilisation percentages, marking values above 100%.
 */
public class UtilisationTableCell<T> extends TableCell<T, BigDecimal> {
    private final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);

    public UtilisationTableCell() {
        getStyleClass().add("right-align-cell");
    }

    @Override
    protected void updateItem(final BigDecimal value, boolean empty) {
        super.updateItem(value, empty);
        if (!empty && value != null) {

            // Exactly 100 is not marked but 100.01 is, and a later value such as 80 in the reused
            // cell removes the class.
            if(value.compareTo(ONE_HUNDRED) > 0){
                if (!getStyleClass().contains("negativeNumber")) {
                    getStyleClass().add("negativeNumber");
                }
            }
            else{
                getStyleClass().remove("negativeNumber");
            }

            setText(Formats.formatNumber(value, Formats.PERCENTAGE_FORMAT_0DP));
        } else {
            getStyleClass().remove("negativeNumber");
            setText(null);
        }
    }
}
