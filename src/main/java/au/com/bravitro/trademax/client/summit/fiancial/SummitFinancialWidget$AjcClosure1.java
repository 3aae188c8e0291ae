/*
 * Closure handed to the server time offset advice: when the advice proceeds, run takes the widget
 * and join point back out of its state array and returns the plain Calendar.getInstance() result.
 */
package au.com.bravitro.trademax.client.summit.fiancial;

import java.util.Calendar;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class SummitFinancialWidget$AjcClosure1 extends AroundClosure {

	public SummitFinancialWidget$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		SummitFinancialWidget widget = (SummitFinancialWidget) state[0];
		JoinPoint joinPoint = (JoinPoint) state[1];
		Calendar result = SummitFinancialWidget.getInstance_aroundBody0(widget,
				joinPoint);
		return result;
	}
}
