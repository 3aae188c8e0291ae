/*
 * Supplies one shared Bean Validation ValidatorFactory from the default provider, with extra
 * constraint mappings read from /validation.xml.
 */
package au.com.bravitro.trademax.client.inject;

import au.com.bravitro.trademax.client.support.validation.FormValidator;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import javax.validation.Configuration;
import javax.validation.Validation;
import javax.validation.ValidationException;
import javax.validation.ValidatorFactory;

public class ValidationModule extends AbstractModule {

  protected void configure() {
  }

  @Provides
  @Singleton
  public ValidatorFactory validatorFactory() {
    try {
      final Configuration<?> config = Validation.byDefaultProvider().configure();
      // The leading slash makes the path resolve from the classpath root, not from FormValidator's
      // package.
      config.addMapping(FormValidator.class.getResourceAsStream("/validation.xml"));
      return config.buildValidatorFactory();
    } catch (final ValidationException e) {
      // Setup failures surface as an unchecked RuntimeException that keeps the original cause.
      throw new RuntimeException("Unable to create ValidatorFactory", e);
    }
  }

}
