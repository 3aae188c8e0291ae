/*
 * Wraps a free-text field whose text is copied unchanged into the bean's string value. Validation
 * never fails and never shows an error on its own.
 */
package au.com.bravitro.trademax.client.widget.orderpad.params.input;

import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmParameterValidation.Result;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.TextField;

public class AlgorithmStringParameter extends AlgorithmParameter {

  private final AdHocErrorVisualizer errorVisualizer;
  private TextField input;

  public AlgorithmStringParameter(String parameterName) {
    super(parameterName);
    input = new TextField();
    errorVisualizer
        = new AdHocErrorVisualizer(input, input.textProperty(), Side.RIGHT);
  }

  @Override
  public Node getInputNode() {
    return input;
  }

  @Override
  public Result validateAndSetAttributeValue() {
    if (input.getText().length() > 0) {
      attributeValueBean.stringValueProperty().set(input.getText());
    } else {
      // An empty field is stored as null rather than as an empty string.
      attributeValueBean.stringValueProperty().set(null);
    }
    return new Result(true);
  }

  @Override
  public void initialiseValue(AttributeValueBeanProxy valueBean) {
    String strv = valueBean.stringValueProperty().get();
    // A null stored value leaves the field's current text in place, whereas the integer and price
    // parameters blank their fields in that case.
    if (strv != null) {
      input.setText(strv);
    }
  }

  @Override
  public void showError(String errorText) {
    // The error display here is driven only by callers through showError, because validation
    // itself never raises one.
    errorVisualizer.showError(errorText);
  }
}
