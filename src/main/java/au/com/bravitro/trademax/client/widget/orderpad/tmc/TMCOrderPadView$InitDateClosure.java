/*
 * Wraps the new Date() call made by the TMCOrderPadView constructor as an AspectJ AroundClosure:
 * the state holds the view and join point, and run passes both to createInitDate.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TMCOrderPadView$InitDateClosure extends AroundClosure {

	public TMCOrderPadView$InitDateClosure(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		return TMCOrderPadView.createInitDate((TMCOrderPadView) state[0], (JoinPoint) state[1]);
	}
}
