/*
 * Binds each context interface, and Transaction, to an object built by
 * ContextInvocationHandler.createProxy from the interface class, the injected ClientHandler and
 * the ClientByteStringSerializer. Every binding comes from a @Provides method, which Guice finds
 * by reflection on the module. None is scoped, so every injection and every Provider.get() builds
 * a fresh proxy. Guice keys each binding by return type, so method names play no part, and two
 * methods returning the same type would fail injector creation.
 */
package au.com.bravitro.trademax.client.inject;

import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.context.Transaction;
import au.com.bravitro.trademax.client.service.AccountInterestContext;
import au.com.bravitro.trademax.client.service.AdviceContext;
import au.com.bravitro.trademax.client.service.AdviserTradingContext;
import au.com.bravitro.trademax.client.service.AlertManagementContext;
import au.com.bravitro.trademax.client.service.AuthoriserTradingContext;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.service.ChartIQContext;
import au.com.bravitro.trademax.client.service.ChartingContext;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.service.DirectMarketAccessContext;
import au.com.bravitro.trademax.client.service.ExternalHoldingContext;
import au.com.bravitro.trademax.client.service.MarketDirectTradingContext;
import au.com.bravitro.trademax.client.service.NewsContext;
import au.com.bravitro.trademax.client.service.OperatorTradingContext;
import au.com.bravitro.trademax.client.service.OrderAllocationsContext;
import au.com.bravitro.trademax.client.service.OrderFillContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.service.SecurityContext;
import au.com.bravitro.trademax.client.service.TRContext;
import au.com.bravitro.trademax.client.service.TRWatchListContext;
import au.com.bravitro.trademax.client.service.UserMessageContext;
import au.com.bravitro.trademax.client.service.UserSettingsContext;
import au.com.bravitro.trademax.client.service.UserTermsAndConditionsContext;
import au.com.bravitro.trademax.client.service.WatchListContext;
import au.com.bravitro.trademax.client.streaming.ClientByteStringSerializer;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import static au.com.bravitro.trademax.client.context.ContextInvocationHandler.createProxy;

public class ContextsModule extends AbstractModule {

	@Override
	protected void configure() {
	}

	/**
	 * Transaction lives in a different package from the service contexts but goes through the same
	 * createProxy path.
	 */
	@Provides public Transaction transaction(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
		return createProxy(Transaction.class, clientHandler, serializer);
	}

	/**
	 * Whether proxies share one handler and serializer depends on how ClientHandler and
	 * ClientByteStringSerializer are scoped; nothing here makes them shared.
	 */
	@Provides
	public SecurityContext securityContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
    	return createProxy(SecurityContext.class, clientHandler, serializer);
	}
	
	@Provides
	public WatchListContext watchListContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
    	return createProxy(WatchListContext.class, clientHandler, serializer);
	}

    @Provides
    public BrokerBackOfficeContext brokerBackOfficeContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(BrokerBackOfficeContext.class, clientHandler, serializer);
    }

    @Provides
    public BackOfficeAccountContext backOfficeAccountContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(BackOfficeAccountContext.class, clientHandler, serializer);
    }

    @Provides
    public AdviserTradingContext adviserTradingContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(AdviserTradingContext.class, clientHandler, serializer);
    }

    @Provides
    public AuthoriserTradingContext authoriserTradingContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(AuthoriserTradingContext.class, clientHandler, serializer);
    }

    @Provides
    public OperatorTradingContext operatorTradingContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(OperatorTradingContext.class, clientHandler, serializer);
    }

    /**
     * ChartingModule passes a Provider of this type to every indicator, so each get() there runs
     * this method and returns a new proxy.
     */
    @Provides
    public ChartingContext chartingContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(ChartingContext.class, clientHandler, serializer);
    }

    @Provides
    public CompanyContext companyContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(CompanyContext.class, clientHandler, serializer);
    }

    @Provides
    public NewsContext newsContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(NewsContext.class, clientHandler, serializer);
    }

    /**
     * ClientModule passes a Provider of this type to ExcelServerEnhanced, which likewise gets a
     * new proxy on each get().
     */
    @Provides
    public ClientContext clientContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(ClientContext.class, clientHandler, serializer);
    }

    @Provides
    public OrderPadContext orderPadContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(OrderPadContext.class, clientHandler, serializer);
    }

    @Provides
    public DirectMarketAccessContext directMarketAccessContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(DirectMarketAccessContext.class, clientHandler, serializer);
    }

    @Provides
    public AdviceContext adviceContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(AdviceContext.class, clientHandler, serializer);
    }

    @Provides
    public UserMessageContext userMessageContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(UserMessageContext.class, clientHandler, serializer);
    }

    @Provides
    public AlertManagementContext alertManagementContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(AlertManagementContext.class, clientHandler, serializer);
    }

    @Provides
    public PimsContext pimsContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(PimsContext.class, clientHandler, serializer);
    }

    @Provides
    public AccountInterestContext accountInterestContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(AccountInterestContext.class, clientHandler, serializer);
    }

    @Provides
    public OrderAllocationsContext orderAllocationsContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(OrderAllocationsContext.class, clientHandler, serializer);
    }

    @Provides
    public ExternalHoldingContext externalHoldingContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(ExternalHoldingContext.class, clientHandler, serializer);
    }

    @Provides
    public OrderFillContext orderFillContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(OrderFillContext.class, clientHandler, serializer);
    }

    @Provides
    public UserSettingsContext userSettingsContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(UserSettingsContext.class, clientHandler, serializer);
    }

    /**
     * The method is named wholesaleTradingContext, but the binding key is its return type,
     * MarketDirectTradingContext; the method name cannot be used to inject it.
     */
    @Provides
    public MarketDirectTradingContext wholesaleTradingContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(MarketDirectTradingContext.class, clientHandler, serializer);
    }

    @Provides
    public TRWatchListContext trWatchListContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(TRWatchListContext.class, clientHandler, serializer);
    }

    /**
     * The name trFacade likewise has no effect; the key is TRContext.
     */
    @Provides
    public TRContext trFacade(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(TRContext.class, clientHandler, serializer);
    }

    @Provides
    public UserTermsAndConditionsContext termsAndConditionsContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(UserTermsAndConditionsContext.class, clientHandler, serializer);
    }

    @Provides
    public ChartIQContext chartIQContext(ClientHandler clientHandler, ClientByteStringSerializer serializer) {
        return createProxy(ChartIQContext.class, clientHandler, serializer);
    }
}
