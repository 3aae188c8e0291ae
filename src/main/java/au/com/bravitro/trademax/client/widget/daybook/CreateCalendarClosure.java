/*
 * Around-closure that holds the presenter and its join point as state and, when run, returns the
 * calendar from DayBookEntriesPresenter.createCalendar.
 */
package au.com.bravitro.trademax.client.widget.daybook;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CreateCalendarClosure extends AroundClosure {

	public CreateCalendarClosure(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] state) {
		Object[] args = this.state;
		return DayBookEntriesPresenter
				.createCalendar((DayBookEntriesPresenter) args[0],
						(JoinPoint) args[1]);
	}

}
