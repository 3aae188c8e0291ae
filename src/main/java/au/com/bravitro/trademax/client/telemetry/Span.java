/*
 * A method annotation with no elements, kept at runtime so reflection such as
 * getDeclaredAnnotations can find it.
 */
package au.com.bravitro.trademax.client.telemetry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Span {
}
