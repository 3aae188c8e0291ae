/*
 * Right-aligned table cell that formats excess or shortage amounts with the risk currency format
 * and adds the negativeNumber style class to values below zero. The highlightEmptyCell flag
 * decides whether the highlight class also stays on empty cells or appears only while the cell
 * holds a value.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.cells;

import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.format.Formats;

import java.math.BigDecimal;

import javax.annotation.Nonnull;

/**
 * For cell rendering of excess/shortage amounts, marking negative values.
 */
public class ExcessShortageTableCell<T> extends AbstractTableCell<T, BigDecimal> {
    private final boolean highlightEmptyCell;

    public ExcessShortageTableCell(boolean highlightEmptyCell) {
        this.highlightEmptyCell = highlightEmptyCell;
        getStyleClass().add("right-align-cell");

        if(highlightEmptyCell){
            getStyleClass().add("table-view-column-highlight");
        }
    }

    @Override
    protected void updateItemEmpty() {
        super.updateItemEmpty();
        if (!highlightEmptyCell) {
            getStyleClass().removeAll("negativeNumber", "table-view-column-highlight");
        } else {
            getStyleClass().remove("negativeNumber");
        }
    }

    @Override
    protected void updateItemNotEmpty(@Nonnull BigDecimal value) {
        // Adds the highlight only if it is absent, since style classes form a list and repeated
        // adds would stack duplicates.
        if (!highlightEmptyCell && !getStyleClass().contains("table-view-column-highlight")) {
            getStyleClass().add("table-view-column-highlight");
        }

        // Cells are reused, so a cell that showed -250 must lose negativeNumber when it next shows
        // 100.
        if(value.compareTo(BigDecimal.ZERO) < 0){
            if (!getStyleClass().contains("negativeNumber")) {
                getStyleClass().add("negativeNumber");
            }
        }
        else {
            getStyleClass().remove("negativeNumber");
        }

        setText(Formats.formatNumber(value, Formats.RISK_CURRENCY_FORMAT));
    }
}
