/*
 * Around-advice closure that, when run, calls YearRangeWidget.currentCalendar with the widget and
 * join point held in state, ignoring run's own arguments.
 */
package au.com.bravitro.trademax.client.widget.companydetails.yearrange;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class YearRangeWidgetClosure extends AroundClosure {
	public YearRangeWidgetClosure(Object[] state) {
		super(state);
	}

	public Object run(Object[] unusedArgs) {
		Object[] args = this.state;
		return YearRangeWidget.currentCalendar((YearRangeWidget) args[0], (JoinPoint) args[1]);
	}
}
