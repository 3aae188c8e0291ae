/*
 * Around-advice closure for the from-date call. run reads the presenter and join point from its
 * state array and returns CnotesPresenter.getFromDateCalendar's Calendar.
 */
package au.com.bravitro.trademax.client.widget.broker.cnotes;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CnotesPresenterFromDateClosure extends AroundClosure {

	public CnotesPresenterFromDateClosure(Object[] state) {
		super(state);
	}

	public Object run(Object[] state) {
		Object returnValue;
		JoinPoint joinPoint;
		CnotesPresenter t;

		t = (CnotesPresenter) super.state[0];
		joinPoint = (JoinPoint) super.state[1];
		returnValue = CnotesPresenter.getFromDateCalendar(t, joinPoint);

		return returnValue;
	}
}
