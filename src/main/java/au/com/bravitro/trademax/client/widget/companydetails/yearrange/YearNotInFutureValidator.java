/*
 * Bean Validation check that an Integer year property is not later than the current calendar year;
 * a null year is accepted. The current year comes from a GregorianCalendar whose creation is
 * passed to TimeProviderAspect's serverTimeOffsetGregorian advice. YearNotInFutureValidatorClosure
 * can call back into newCalendar to build the default calendar. The static join point this needs
 * is prepared once, when the class loads.
 */
package au.com.bravitro.trademax.client.widget.companydetails.yearrange;

import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javafx.beans.property.Property;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Validator for year properties. Validates that a year does not refer to future.
 * 
 */
public class YearNotInFutureValidator implements ConstraintValidator<YearNotInFuture, Property<Integer>> {

	private static JoinPoint.StaticPart calendarCreation;

	static {
		initJoinPoints();
	}

	@Override
	public void initialize(final YearNotInFuture constraintAnnotation) {
	}

	@Override
	public boolean isValid(final Property<Integer> yearProperty, final ConstraintValidatorContext context) {
		// the calendar is created through TimeProviderAspect.serverTimeOffsetGregorian
		JoinPoint point = Factory.makeJP(calendarCreation, this, null);
		// The order here, validator then join point, must match what the closure's run reads back
		// as args[0] and args[1].
		Object[] state = new Object[] { this, point };
		GregorianCalendar cal = (GregorianCalendar) TimeProviderAspect.aspectOf().serverTimeOffsetGregorian(
				new YearNotInFutureValidatorClosure(state).linkClosureAndJoinPoint(4096));
		int currentYear = cal.get(Calendar.YEAR);
		// A null year passes this check, and YearRange's fields pair it with @NotNull. A year
		// equal to the current year is valid; the next year fails.
		return (yearProperty.getValue() == null || yearProperty.getValue() <= currentYear);
	}

	static final GregorianCalendar newCalendar(final YearNotInFutureValidator validator, final JoinPoint point) {
		return new GregorianCalendar();
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("YearNotInFutureValidator.java", YearNotInFutureValidator.class);
		calendarCreation = factory.makeSJP("constructor-call",
				factory.makeConstructorSig("1", "java.util.GregorianCalendar", "", "", ""), 21);
	}
}
