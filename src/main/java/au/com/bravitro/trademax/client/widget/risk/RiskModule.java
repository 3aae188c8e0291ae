/*
 * Guice bindings for the risk widget. They provide one named event bus, shared by everything
 * injected with the "RiskEventBus" name. They also provide a RiskContext proxy built over the
 * client handler and serializer.
 */
package au.com.bravitro.trademax.client.widget.risk;

import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.context.ContextInvocationHandler;
import au.com.bravitro.trademax.client.service.RiskContext;
import au.com.bravitro.trademax.client.streaming.ClientByteStringSerializer;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

public class RiskModule extends AbstractModule {

	@Override
	protected void configure() {
	}
	
	/**
	 * Singleton scope means the widget and all its tabs post and subscribe on this one bus.
	 */
	@Provides
	@Singleton
	@Named("RiskEventBus")
	public EventBus eventBus() {
		return new EventBus("RiskEventBus");
	}
	
	/**
	 * Unscoped, so each injection point gets its own proxy.
	 */
	@Provides
	public RiskContext riskContent(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
		return ContextInvocationHandler.createProxy(RiskContext.class, clientHandler, serializer);
	}
	
}
