/*
 * Closure passed to the time provider aspect: run reads the presenter and join point from state
 * slots 0 and 1, in the order the presenter built them, and returns the Date from
 * WorkingAmendLineOrderPadPresenter.newDate.
 */
package au.com.bravitro.trademax.client.widget.orderpad.working.amendline;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class WorkingAmendLineOrderPadPresenter$AjcClosure1 extends AroundClosure {
  public WorkingAmendLineOrderPadPresenter$AjcClosure1(Object[] args) {
    super(args);
  }

  public Object run(Object[] args) {
    Object[] state = this.state;
    WorkingAmendLineOrderPadPresenter presenter = (WorkingAmendLineOrderPadPresenter)state[0];
    JoinPoint joinPoint = (JoinPoint)state[1];
    return WorkingAmendLineOrderPadPresenter.newDate(presenter, joinPoint);
  }
}
