/*
 * Lets the user pick one constant of a given enum type, or none, from a choice box, and copies the
 * pick into the attribute bean by constant name. The constructor fills the box, initialiseValue
 * maps a stored name back to a constant, and validateAndSetAttributeValue writes the selection out
 * and never reports a failure.
 */
package au.com.bravitro.trademax.client.widget.orderpad.params.input;

import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmParameterValidation.Result;

import java.util.EnumSet;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.util.StringConverter;

public class AlgorithmEnumParameter<E extends Enum<E>> extends AlgorithmParameter {

  private final ChoiceBox<E> input;
  private final Class<E> type;
  private final AdHocErrorVisualizer errorVisualizer;

  public AlgorithmEnumParameter(String parameterName, Class<E> type) {
    super(parameterName);
    this.type = type;
    input = new ChoiceBox<E>();
    input.setConverter((StringConverter) new EnumStringConverter("(none)"));
    // The leading null entry is the no-selection choice, drawn through the converter, and
    // selecting index 0 makes it the default.
    input.getItems().add(null);
    input.getItems().addAll(EnumSet.allOf(type));
    input.getSelectionModel().select(0);
    errorVisualizer
        = new AdHocErrorVisualizer(input, input.valueProperty(), Side.RIGHT);
  }

  @Override
  public Node getInputNode() {
    return input;
  }

  @Override
  public Result validateAndSetAttributeValue() {
    if (input.getSelectionModel().getSelectedItem() != null) {
      // The constant's name(), not its displayed text, is what gets stored, and it is the form
      // that initialiseValue parses back.
      attributeValueBean.stringValueProperty().set(
          input.getSelectionModel().getSelectedItem().name());
    } else {
      attributeValueBean.stringValueProperty().set(null);
    }
    return new Result(true);
  }

  @Override
  public void initialiseValue(AttributeValueBeanProxy valueBean) {
    String strv = valueBean.stringValueProperty().get();
    if (strv != null) {
      try {
        // Enum.valueOf needs the exact constant name, so a stored name that matches no constant
        // throws and is caught below, which clears the selection instead of failing.
        E enumValue = Enum.valueOf(type, strv);
        input.getSelectionModel().select(enumValue);
      } catch (IllegalArgumentException e) {
        // Fall back to no selection
        input.getSelectionModel().select(null);
      }
    } else {
      input.getSelectionModel().select(null);
    }
  }

  @Override
  public void showError(String errorText) {
    errorVisualizer.showError(errorText);
  }
}
