/*
 * Renders one scenario column of a risk array as right-aligned numbers in the default locale's
 * number format. Each cell knows its scenario number and highlights itself when the row's active
 * scenario equals it.
 */
package au.com.bravitro.trademax.client.widget.risk.shared.cells;

import au.com.bravitro.trademax.client.domain.risk.RiskProductResultsProxy;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.format.Formats;

import java.math.BigDecimal;
import java.text.NumberFormat;

import javax.annotation.Nonnull;

/**
 * For cell renderering used for displaying the risk array.
 */
public class RiskArrayTableCell extends AbstractTableCell<RiskProductResultsProxy, BigDecimal> {
    private final int scenarioNumber;
    private final NumberFormat format = NumberFormat.getNumberInstance();

    public RiskArrayTableCell(int scenarioNumber) {
        this.scenarioNumber = scenarioNumber;

        getStyleClass().add("right-align-cell");
    }

    @Override
    protected void updateItemEmpty() {
        super.updateItemEmpty();

        getStyleClass().remove("table-view-column-highlight");
    }

    @Override
    protected void updateItemNotEmpty(@Nonnull BigDecimal value) {
        // The highlight is cleared first because cells are reused across rows, which also keeps
        // the later add from duplicating the class.
        getStyleClass().remove("table-view-column-highlight");

        RiskProductResultsProxy item = getRowItem();

        Integer activeScenario = item.activeScenarioProperty().getValue();
        // A null active scenario leaves the row unhighlighted; an active scenario of 3 highlights
        // only the cell built with 3.
        if (activeScenario != null && activeScenario.equals(scenarioNumber)) {
            getStyleClass().add("table-view-column-highlight");
        }

        setText(Formats.formatNumber(value, format));
    }
}
