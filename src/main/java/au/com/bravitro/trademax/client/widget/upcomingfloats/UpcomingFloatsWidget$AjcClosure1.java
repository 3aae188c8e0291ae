/*
 * An AspectJ around closure for the first GregorianCalendar construction in UpcomingFloatsWidget's
 * constructor, letting TimeProviderAspect run that construction itself.
 */
package au.com.bravitro.trademax.client.widget.upcomingfloats;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class UpcomingFloatsWidget$AjcClosure1 extends AroundClosure {

	public UpcomingFloatsWidget$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		UpcomingFloatsWidget ajc$this = (UpcomingFloatsWidget) state[0];
		// State holds the widget at index 0 and the join point at index 1.
		return UpcomingFloatsWidget.init$_aroundBody0(ajc$this, (JoinPoint) state[1]);
	}
}
