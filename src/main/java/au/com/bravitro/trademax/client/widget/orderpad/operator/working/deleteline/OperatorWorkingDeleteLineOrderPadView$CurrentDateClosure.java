/*
 * Wraps the view's clock read as an AspectJ around-closure. The state array holds the view and a
 * join point, and run ignores its arguments and passes both to
 * OperatorWorkingDeleteLineOrderPadView.currentDate.
 */
package au.com.bravitro.trademax.client.widget.orderpad.operator.working.deleteline;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class OperatorWorkingDeleteLineOrderPadView$CurrentDateClosure extends AroundClosure {
	public OperatorWorkingDeleteLineOrderPadView$CurrentDateClosure(Object[] state) {
		super(state);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		return OperatorWorkingDeleteLineOrderPadView.currentDate((OperatorWorkingDeleteLineOrderPadView) state[0], (JoinPoint) state[1]);
	}
}
