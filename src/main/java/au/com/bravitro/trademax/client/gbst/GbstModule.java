/*
 * A Guice module with no explicit bindings. Its provider methods supply a single named GBST event
 * bus, a GbstContext remote proxy and a named ExternalHoldingWidget.
 */
package au.com.bravitro.trademax.client.gbst;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.context.ContextInvocationHandler;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.service.ExternalHoldingContext;
import au.com.bravitro.trademax.client.streaming.ClientByteStringSerializer;
import au.com.bravitro.trademax.client.widget.external.portfolio.ExternalHoldingWidget;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Collections;

/**
 * GBST module of components
 */
public class GbstModule extends AbstractModule
{
	@Override
	protected void configure()
	{
	}

	/**
	 * Because it is a singleton, every injection named GbstEventBus receives the same bus,
	 * including the one GbstMainWidget subscribes to.
	 */
	@Provides
	@Singleton
	@Named("GbstEventBus")
	public EventBus eventBus()
	{
		return new EventBus("GbstEventBus");
	}

	/**
	 * Unscoped, so each Provider.get() builds a new proxy; GbstMainWidget calls get() for every
	 * request.
	 */
	@Provides
	public GbstContext gbstContext(ClientHandler clientHandler, ClientByteStringSerializer clientByteStringSerializer)
	{
		return ContextInvocationHandler.createProxy(GbstContext.class, clientHandler, clientByteStringSerializer);
	}

	@Provides
	@Named("GbstExternalHoldingWidget")
	public ExternalHoldingWidget gbstExternalHoldingWidget
	(
			Provider<ExternalHoldingContext> externalHoldingContextProvider,
			RequestTokenFactory requestTokenFactory
	)
	{
		// The column-order manager starts with an empty list.
		return new ExternalHoldingWidget(externalHoldingContextProvider, requestTokenFactory, new TableColumnOrderManager(Collections.emptyList()));
	}
}
