/*
 * Guice module that binds nothing in configure and supplies an ExternalHoldingWidget under the
 * name "PimsExternalHoldingWidget". The widget is built with the injected context provider and
 * token factory and a column order manager holding an empty list.
 */
package au.com.bravitro.trademax.client.widget.pims;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.service.ExternalHoldingContext;
import au.com.bravitro.trademax.client.widget.external.portfolio.ExternalHoldingWidget;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.name.Named;

import java.util.Collections;

public class PimsModule extends AbstractModule {

  @Override
  protected void configure() {
  }

  /**
   * Unscoped, so Guice calls this method and builds a new widget for each injection of the named
   * binding.
   */
  @Provides @Named("PimsExternalHoldingWidget")
  public ExternalHoldingWidget pimsExternalHoldingsWidget(Provider<ExternalHoldingContext> externalHoldingContextProvider, RequestTokenFactory requestTokenFactory) {
    return new ExternalHoldingWidget(externalHoldingContextProvider, requestTokenFactory, new TableColumnOrderManager(Collections.emptyList()));
  }

}
