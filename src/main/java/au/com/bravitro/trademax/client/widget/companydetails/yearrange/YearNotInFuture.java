package au.com.bravitro.trademax.client.widget.companydetails.yearrange;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated year property must not hold a year after the current one (by server time).
 */
@Documented
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = YearNotInFutureValidator.class)
public @interface YearNotInFuture {

	String message() default "Year must not be in the future";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
