/*
 * AspectJ around-closure whose run unpacks the presenter and join point from its state and calls
 * the presenter's plain new Date() body.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tick;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TickOrderPadPresenter$AjcClosure1 extends AroundClosure {
  public TickOrderPadPresenter$AjcClosure1(Object[] args) {
    super(args);
  }

  public java.lang.Object run(java.lang.Object[] args) {
    Object[] state = this.state;
    return TickOrderPadPresenter.init$_aroundBody0((TickOrderPadPresenter) state[0], (JoinPoint) state[1]);
  }
}
