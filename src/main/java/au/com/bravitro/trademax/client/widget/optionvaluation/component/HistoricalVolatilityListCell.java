/*
 * Shows each historical volatility entry in a list as two 80-pixel labels, with the period on the
 * left and the volatility right-aligned to four decimals. The labels and their box are built once
 * per cell and reused as the cell is recycled.
 */
package au.com.bravitro.trademax.client.widget.optionvaluation.component;

import au.com.bravitro.trademax.client.domain.ris.HistoricalVolatilityProxy;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

class HistoricalVolatilityListCell extends ListCell<HistoricalVolatilityProxy> {

    /**
     * A value of 0.2 shows as "0.2000" and 12.34567 as "12.3457".
     */
    private static final NumberFormat VALUE_FORMAT = new DecimalFormat("#0.0000");

    private final HBox hbox;
    private final Label periodLabel;
    private final Label valueLabel;

    HistoricalVolatilityListCell() {
        periodLabel = new Label();
        periodLabel.setPrefWidth(80);

        valueLabel = new Label();
        valueLabel.setPrefWidth(80);
        valueLabel.setAlignment(Pos.CENTER_RIGHT);

        hbox = new HBox(new Node[]{periodLabel, valueLabel});
        hbox.getStyleClass().add("option-valuator");
    }

    @Override
    protected void updateItem(HistoricalVolatilityProxy item, boolean empty) {
        super.updateItem(item, empty);
        // Clearing the text leaves only the graphic on display.
        setText(null);

        // Cells are reused, so an empty row must drop the graphic or it would keep showing the
        // previous entry's values.
        if (empty || item == null) {
            setGraphic(null);
        } else {
            periodLabel.setText(item.getPeriod());
            valueLabel.setText(VALUE_FORMAT.format(item.getHistoricalVolatility()));
            setGraphic(hbox);
        }
    }

}
