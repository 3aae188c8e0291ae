/*
 * Annotation, kept at runtime and placed on types, that names a service; the name is required
 * because it has no default.
 */
package au.com.bravitro.trademax.client.context;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceMapping {
  String value();
}
