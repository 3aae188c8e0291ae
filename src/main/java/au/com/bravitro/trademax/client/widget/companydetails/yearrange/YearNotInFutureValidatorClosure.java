/*
 * Around-advice closure for YearNotInFutureValidator: run ignores its arguments and calls
 * newCalendar with the validator and join point stored in its state array.
 */
package au.com.bravitro.trademax.client.widget.companydetails.yearrange;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class YearNotInFutureValidatorClosure extends AroundClosure {
	
	public YearNotInFutureValidatorClosure(final Object[] state) {
		super(state);
	}

	public Object run(final Object[] unusedArgs) {
		Object[] args = this.state;
		return YearNotInFutureValidator.newCalendar((YearNotInFutureValidator) args[0],
				(JoinPoint) args[1]);
	}
}
