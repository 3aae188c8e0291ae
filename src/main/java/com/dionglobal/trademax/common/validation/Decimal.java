/*
 * Bean Validation constraint whose nested Validator decides whether a field or getter string
 * passes by trying to parse it.
 */
package com.dionglobal.trademax.common.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.math.BigDecimal;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * The annotated string, when not null, is a decimal number (as {@link BigDecimal} reads it).
 */
@Documented
@Constraint(validatedBy = Decimal.Validator.class)
@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Decimal {

    // message, groups and payload are the attributes every Bean Validation constraint has to
    // declare.
    String message() default "must be a number";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<Decimal, String> {
        @Override
        public boolean isValid(final String value, final ConstraintValidatorContext context) {
            // Null passes, so whether a value is required is left to other constraints.
            if (value == null)
                return true;
            try {
                // Surrounding spaces are dropped first, so " 12.5 " passes. Any form BigDecimal
                // accepts, such as "-1E3", passes too. The parsed value is thrown away.
                new BigDecimal(value.trim());
                return true;
            } catch (final NumberFormatException e) {
                return false;
            }
        }
    }
}
