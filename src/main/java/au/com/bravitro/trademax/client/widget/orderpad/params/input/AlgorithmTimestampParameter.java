/*
 * Takes a date and time from a date text field and stores it as the bean's timestamp value,
 * optionally rejecting times before now. The current time is not read directly.
 * validateAndSetAttributeValue builds a join point for a Date constructor call and wraps it,
 * together with this instance, in a ServerTimeClosure. It passes the closure to
 * TimeProviderAspect's serverTimeOffsetDate, and the Date that returns is the one compared
 * against. createNow supplies the local clock reading when the closure is run.
 */
package au.com.bravitro.trademax.client.widget.orderpad.params.input;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.domain.trading.AttributeValueBeanProxy;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.validation.AdHocErrorVisualizer;
import au.com.bravitro.trademax.client.widget.orderpad.params.input.AlgorithmParameterValidation.Result;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.geometry.Side;
import javafx.scene.Node;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class AlgorithmTimestampParameter extends AlgorithmParameter {

  private final DateTextField input;
  private final AdHocErrorVisualizer errorVisualizer;
  private final boolean mustBeFuture;
  /**
   * Static join-point description filled in by the static initializer. It must be set before the
   * first validation builds a join point from it.
   */
  private static JoinPoint.StaticPart newDateCall;

  static {
    initJoinPoints();
  }

  public AlgorithmTimestampParameter(String parameterName, boolean mustBeFuture) {
    super(parameterName);
    this.mustBeFuture = mustBeFuture;
    input = new DateTextField();
    input.setShowTime(true);
    // Parsing and display use day/month/year with a 12-hour clock and an AM/PM marker.
    input.setDateFormat(new SimpleDateFormat("dd/MM/yyyy h:mm a"));
    input.setPrefWidth(200.0);
    errorVisualizer
        = new AdHocErrorVisualizer(input, input.dateValueProperty(), Side.RIGHT);
  }

  @Override
  public Node getInputNode() {
    return input;
  }

  @Override
  public Result validateAndSetAttributeValue() {
    errorVisualizer.clear();
    Date inputDate = input.getDateValue();
    // When the date is null or mustBeFuture is false, the time check is skipped and the date,
    // possibly null, is stored as it is.
    if (inputDate != null && mustBeFuture) {
      // The current time is obtained through the time provider aspect, which applies the server time offset
      JoinPoint joinPoint = Factory.makeJP(newDateCall, this, null);
      TimeProviderAspect aspect = TimeProviderAspect.aspectOf();
      Object[] closureState = new Object[2];
      closureState[0] = this;
      closureState[1] = joinPoint;
      Date now = (Date) aspect.serverTimeOffsetDate(
          new AlgorithmTimestampParameter$ServerTimeClosure(closureState).linkClosureAndJoinPoint(4096));
      // before() is strict, so a time exactly equal to now passes.
      if (inputDate.before(now)) {
        String errMsg = "Date should be in the future";
        errorVisualizer.showError(errMsg);
        return new Result(false, errMsg);
      }
    }
    attributeValueBean.timestampValueProperty().set(inputDate);
    return new Result(true);
  }

  @Override
  public void initialiseValue(AttributeValueBeanProxy valueBean) {
    Date timestampValue = valueBean.timestampValueProperty().get();
    // A null stored value keeps the field's current date rather than clearing it.
    if (timestampValue != null) {
      input.setDateValue(timestampValue);
    }
  }

  @Override
  public void showError(String errorText) {
    errorVisualizer.showError(errorText);
  }

  static final Date createNow(AlgorithmTimestampParameter parameter, JoinPoint joinPoint) {
    // Ignores both arguments and returns the local clock's current time.
    return new Date();
  }

  private static void initJoinPoints() {
    Factory factory = new Factory("AlgorithmTimestampParameter.java", AlgorithmTimestampParameter.class);
    newDateCall = factory.makeSJP("constructor-call",
        factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 51);
  }
}
