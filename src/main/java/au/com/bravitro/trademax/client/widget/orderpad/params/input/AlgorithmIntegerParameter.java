/*
 * Reads a whole number from a text field, checks it against optional inclusive bounds, and on
 * success stores it as a BigDecimal in the attribute bean. validateAndSetAttributeValue first
 * clears any earlier error. It then either writes the bean, or shows the message beside the field
 * and returns a failed Result. An empty field is valid and stores null.
 */
package au.com.bravitro.trademax.client.widget.orderpad.params.input;

import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmParameterValidation.Result;

import java.math.BigDecimal;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.TextField;

public class AlgorithmIntegerParameter extends AlgorithmParameter {

  private final TextField input;
  private final AdHocErrorVisualizer errorVisualizer;
  /**
   * A null bound means no limit on that side, and a non-null bound is inclusive.
   */
  private final Integer minValue;
  private final Integer maxValue;

  public AlgorithmIntegerParameter(String parameterName, int defaultValue) {
    this(parameterName, defaultValue, null, null);
  }

  public AlgorithmIntegerParameter(String parameterName, Integer defaultValue, Integer minValue,
      Integer maxValue) {
    super(parameterName);
    input = new TextField();
    this.minValue = minValue;
    this.maxValue = maxValue;
    if (defaultValue != null) {
      // A null default leaves the field empty, which validates as no value.
      input.setText(String.valueOf(defaultValue));
    }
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
      // Integer.valueOf rejects decimals, surrounding spaces and anything outside the int range,
      // such as "2.5" or "3000000000", and each of these lands in the catch below.
      int intValue = Integer.valueOf(input.getText());
      // Example: with minValue 1, the text "0" fails here with "Should be at least 1". The bean
      // keeps whatever value it held before.
      if (minValue != null && intValue < minValue.intValue()) {
        String errMsg = "Should be at least " + minValue;
        errorVisualizer.showError(errMsg);
        return new Result(false, errMsg);
      }
      if (maxValue != null && intValue > maxValue.intValue()) {
        String errMsg = "Should be at most " + maxValue;
        errorVisualizer.showError(errMsg);
        return new Result(false, errMsg);
      }
      attributeValueBean.numberValueProperty().set(BigDecimal.valueOf(intValue));
      return new Result(true);
    } catch (NumberFormatException e) {
      String errMsg = "Should be a whole number";
      errorVisualizer.showError(errMsg);
      return new Result(false, errMsg);
    }
  }

  @Override
  public void initialiseValue(AttributeValueBeanProxy valueBean) {
    BigDecimal numv = valueBean.numberValueProperty().get();
    if (numv != null) {
      // intValue() drops any fraction, so a stored 7.9 shows as 7.
      input.setText(String.valueOf(numv.intValue()));
    } else {
      input.setText("");
    }
  }

  @Override
  public void showError(String errorText) {
    errorVisualizer.showError(errorText);
  }
}
