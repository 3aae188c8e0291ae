/*
 * Closure holding a presenter and join point; the time provider aspect runs it to obtain the Date
 * from CancelOrderPadPresenter.createDate.
 */
package au.com.bravitro.trademax.client.widget.orderpad.cancel;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CancelOrderPadPresenterTimeClosure extends AroundClosure {

	public CancelOrderPadPresenterTimeClosure(Object[] state) {
		super(state);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		return CancelOrderPadPresenter.createDate((CancelOrderPadPresenter) state[0], (JoinPoint) state[1]);
	}

}
