/*
 * Lets around advice proceed with the presenter's date construction: run takes the presenter and
 * join point from state slots 0 and 1 and calls createDate.
 */
package au.com.bravitro.trademax.client.widget.orderhistory;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OrderHistoryPresenter$AjcClosure3 extends AroundClosure {
  public OrderHistoryPresenter$AjcClosure3(Object[] state) {
    super(state);
  }
  
  public Object run(Object[] args) {
    OrderHistoryPresenter presenter = (OrderHistoryPresenter) super.state[0];
    return OrderHistoryPresenter.createDate(presenter, (JoinPoint) super.state[1]);
  }
}
