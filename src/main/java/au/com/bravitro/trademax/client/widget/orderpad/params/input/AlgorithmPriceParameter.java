/*
 * Reads a decimal price from a text field, checks it against optional inclusive BigDecimal bounds,
 * and stores the parsed value in the attribute bean. Validation clears the previous error and
 * treats an empty field as a valid null. On bad or out-of-range input it shows a message beside
 * the field and returns a failed Result.
 */
package au.com.bravitro.trademax.client.widget.orderpad.params.input;

import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmParameterValidation.Result;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.FormatHelper;

import java.math.BigDecimal;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.TextField;

public class AlgorithmPriceParameter extends AlgorithmParameter {

  private final BigDecimal minValue;
  private final BigDecimal maxValue;
  private final TextField input;
  private final AdHocErrorVisualizer errorVisualizer;

  public AlgorithmPriceParameter(String parameterName) {
    // The one-argument form sets a minimum of zero and no maximum, so negative prices are
    // rejected.
    this(parameterName, BigDecimal.ZERO, null);
  }

  public AlgorithmPriceParameter(String parameterName,
      BigDecimal minValue, BigDecimal maxValue) {
    super(parameterName);
    input = new TextField();
    this.minValue = minValue;
    this.maxValue = maxValue;
    errorVisualizer = new AdHocErrorVisualizer(input, input.textProperty(), Side.RIGHT);
  }

  @Override
  public Node getInputNode() {
    return input;
  }

  @Override
  public Result validateAndSetAttributeValue() {
    errorVisualizer.clear();
    if (input.getText().isEmpty()) {
      attributeValueBean.numberValueProperty().set(null);
      return new Result(true);
    }
    try {
      BigDecimal price
          = new BigDecimal(input.getText());
      // compareTo ignores scale, so "1.50" and "1.5" compare equal against a bound. Example: with
      // the default minimum, "-0.01" gives "Should be at least 0".
      if (minValue != null && price.compareTo(minValue) < 0) {
        String errMsg = "Should be at least " + minValue;
        errorVisualizer.showError(errMsg);
        return new Result(false, errMsg);
      }
      if (maxValue != null && price.compareTo(maxValue) > 0) {
        String errMsg = "Should be at most " + maxValue;
        errorVisualizer.showError(errMsg);
        return new Result(false, errMsg);
      }
      // The stored value keeps the scale the user typed, so "2.50" stays distinct in scale from
      // "2.5".
      attributeValueBean.numberValueProperty().set(price);
      return new Result(true);
    } catch (NumberFormatException e) {
      String errMsg = "Should be a number";
      errorVisualizer.showError(errMsg);
      return new Result(false, errMsg);
    }
  }

  @Override
  public void initialiseValue(AttributeValueBeanProxy valueBean) {
    BigDecimal numv = valueBean.numberValueProperty().get();
    if (numv != null) {
      input.setText(FormatHelper.bigDecimalToString(numv));
    } else {
      input.setText("");
    }
  }

  @Override
  public void showError(String errorText) {
    errorVisualizer.showError(errorText);
  }
}
