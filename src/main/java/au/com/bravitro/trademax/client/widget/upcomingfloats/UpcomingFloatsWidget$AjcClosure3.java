/*
 * An AspectJ around closure for the second GregorianCalendar construction in
 * UpcomingFloatsWidget's constructor, letting TimeProviderAspect run that construction itself.
 */
package au.com.bravitro.trademax.client.widget.upcomingfloats;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class UpcomingFloatsWidget$AjcClosure3 extends AroundClosure {

	public UpcomingFloatsWidget$AjcClosure3(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		UpcomingFloatsWidget ajc$this = (UpcomingFloatsWidget) state[0];
		// State holds the widget at index 0 and the join point at index 1.
		return UpcomingFloatsWidget.init$_aroundBody2(ajc$this, (JoinPoint) state[1]);
	}
}
