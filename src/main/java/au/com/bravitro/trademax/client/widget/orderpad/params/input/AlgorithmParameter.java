/*
 * Base for one named order parameter, where each subclass owns an input control and a proxy bean
 * that holds the parsed value. validate() first lets the subclass parse its input and write the
 * bean. It then runs the added checks in the order they were added and returns the first failure,
 * or a success if none fails.
 */
package au.com.bravitro.trademax.client.widget.orderpad.params.input;

import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmParameterValidation.Check;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmParameterValidation.Result;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;

public abstract class AlgorithmParameter {

  protected final String parameterName;
  /**
   * Created empty for each instance. Subclasses write it during validation, and callers read it
   * through getAttributeValueBean.
   */
  protected AttributeValueBeanProxy attributeValueBean;
  private final List<Check> validationChecks;

  public AlgorithmParameter(String parameterName) {
    this.parameterName = parameterName;
    attributeValueBean
        = EntityProxy.createProxy(AttributeValueBeanProxy.class);
    validationChecks = new ArrayList<>();
  }

  public String getParameterName() {
    return parameterName;
  }

  public AttributeValueBeanProxy getAttributeValueBean() {
    return attributeValueBean;
  }

  public abstract Node getInputNode();

  protected abstract Result validateAndSetAttributeValue();

  public abstract void initialiseValue(AttributeValueBeanProxy valueBean);

  public abstract void showError(String errorText);

  public Result validate() {
    // A parse failure returns here, so the added checks never run against input that did not
    // parse.
    Result preCheck = validateAndSetAttributeValue();
    if (!preCheck.isSuccess()) {
      return preCheck;
    }
    for (Check check : validationChecks) {
      Result checkResult = check.check();
      if (!checkResult.isSuccess()) {
        return checkResult;
      }
    }
    return new Result(true);
  }

  public void addValidationCheck(Check validationCheck) {
    this.validationChecks.add(validationCheck);
  }
}
