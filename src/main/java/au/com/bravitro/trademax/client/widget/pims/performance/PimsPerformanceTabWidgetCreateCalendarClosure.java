/*
 * Around closure whose run calls PimsPerformanceTabWidget.createCalendar with the widget and join
 * point from its stored state, in that order, and ignores the arguments passed to run.
 */
package au.com.bravitro.trademax.client.widget.pims.performance;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class PimsPerformanceTabWidgetCreateCalendarClosure extends AroundClosure {
	public PimsPerformanceTabWidgetCreateCalendarClosure(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		return PimsPerformanceTabWidget.createCalendar((PimsPerformanceTabWidget) state[0], (JoinPoint) state[1]);
	}
}
