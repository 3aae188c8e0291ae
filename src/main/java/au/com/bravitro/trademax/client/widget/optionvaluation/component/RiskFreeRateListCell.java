/*
 * Shows a risk-free rate in a list cell as two labels side by side: the period in a 50-wide label,
 * and the average right-aligned in an 80-wide label. The same box and labels are reused for each
 * item the cell is given.
 */
package au.com.bravitro.trademax.client.widget.optionvaluation.component;

import au.com.bravitro.trademax.client.domain.ris.RiskFreeRateProxy;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

class RiskFreeRateListCell extends ListCell<RiskFreeRateProxy>{
  private final HBox hbox;
  private final Label periodLabel = new Label();
  private final Label valueLabel;
  
  RiskFreeRateListCell() {
    periodLabel.setPrefWidth(50.);
    
    valueLabel = new Label();
    valueLabel.setPrefWidth(80.);
    valueLabel.setAlignment(Pos.CENTER_RIGHT);
    
    hbox = new HBox();
    hbox.getChildren().addAll(periodLabel, valueLabel);
    hbox.getStyleClass().add("option-valuator");
  }
  
  @Override
  protected void updateItem(RiskFreeRateProxy item, boolean empty) {
    super.updateItem(item, empty);
    
    // Text is always cleared because the content is shown only through the graphic.
    setText(null);
    
    // Empty or null rows drop the graphic, so a reused cell does not keep the previous row's
    // labels.
    if (empty || item == null) {
      setGraphic(null);
    } else {
      periodLabel.setText(item.getPeriod());
      // Trailing zeros are stripped and exponent notation avoided, so an average of 4.3500 shows
      // as 4.35 and 1E+1 shows as 10.
      valueLabel.setText(item.getAverage().stripTrailingZeros().toPlainString());
      setGraphic(hbox);
    }
  }  
}
