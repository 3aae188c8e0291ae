package au.com.bravitro.trademax.client.widget.pims.orders;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

// Proceeds with the original Calendar.getInstance() call for the advised join point
public class CalendarClosure extends AroundClosure {
	public CalendarClosure(Object[] state) { super(state); }
	/**
	 * state[0] is the widget and state[1] the join point, in the order configureDateRange fills
	 * them.
	 */
	public Object run(Object[] args) {
		Object[] state = super.state;
		return PimsOrdersTabWidget.getInstanceAroundBody0((PimsOrdersTabWidget) state[0], (JoinPoint) state[1]);
	}
}
