/*
 * An around-closure whose state array holds the ClockHandler at index 0 and its join point at
 * index 1. Running it ignores the passed args and returns ClockHandler.initAroundBody for that
 * state.
 */
package au.com.bravitro.trademax.client.widget.simple;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ClockHandlerClosure extends AroundClosure {
	public ClockHandlerClosure(final Object[] state) {
		super(state);
	}

	@Override
	public Object run(final Object[] args) {
		final Object[] closureState = this.state;
		final ClockHandler handler = (ClockHandler) closureState[0];
		return ClockHandler.initAroundBody(handler, (JoinPoint) closureState[1]);
	}
}
