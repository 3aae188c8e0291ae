/*
 * Lets around advice proceed with the presenter's calendar construction: run takes the presenter
 * and join point from state slots 0 and 1 and calls createCalendar.
 */
package au.com.bravitro.trademax.client.widget.orderhistory;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OrderHistoryPresenter$AjcClosure1 extends AroundClosure {
  public OrderHistoryPresenter$AjcClosure1(Object[] state) {
    super(state);
  }
  
  public Object run(Object[] args) {
    OrderHistoryPresenter presenter = (OrderHistoryPresenter) super.state[0];
    return OrderHistoryPresenter.createCalendar(presenter, (JoinPoint) super.state[1]);
  }
}
