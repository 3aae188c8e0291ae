/*
 * Guice bindings for the summit screens. They provide one named event bus shared by the main
 * widget and its tabs, a remote-call proxy for SummitContext, and one column-order manager
 * covering every SummitWidgetTableConfig key plus the external portfolio key. They also provide
 * named factories for the external holdings widget and the two transaction summary tables.
 */
package au.com.bravitro.trademax.client.summit;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.connect.ClientHandler;
import au.com.bravitro.trademax.client.context.ContextInvocationHandler;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.service.ExternalHoldingContext;
import au.com.bravitro.trademax.client.streaming.ClientByteStringSerializer;
import au.com.bravitro.trademax.client.summit.fiancial.SummitTransactionSumaryTable;
import au.com.bravitro.trademax.client.widget.external.portfolio.ExternalHoldingWidget;
import au.com.bravitro.trademax.client.widget.external.portfolio.table.PortfolioTableConfig;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SummitModule extends AbstractModule {

    @Override
    protected void configure() {
    }

    /**
     * As a singleton, every injection of this name gets the same bus, which is what lets tab
     * widgets and the main widget exchange events.
     */
    @Provides
    @Singleton
    @Named("SummitEventBus")
    public EventBus eventBus() {
        return new EventBus("SummitEventBus");
    }

    /**
     * Unscoped, so each Provider.get() builds a new proxy; the main widget calls get() for every
     * adviser lookup.
     */
    @Provides
    public SummitContext summitContext(ClientHandler clientHandler, ClientByteStringSerializer clientByteStringSerializer) {
        return ContextInvocationHandler.createProxy(SummitContext.class, clientHandler, clientByteStringSerializer);
    }

    /**
     * A singleton, so the manager loaded in the main widget's onInit is the same one the external
     * holdings widget receives.
     */
    @Provides
    @Singleton
    @Named("SummitTableColumnOrderManager")
    public TableColumnOrderManager summitTableColumnOrderManager() {
        List<String> summitTableColumnOrderKeys = Arrays
                .stream(SummitWidgetTableConfig.values())
                .map(SummitWidgetTableConfig::getValue)
                .collect(Collectors.toList());
        summitTableColumnOrderKeys.add(PortfolioTableConfig.EXTERNAL_PORTFOLIO_TABLE_ORDERING_KEY.getValue());
        return new TableColumnOrderManager(summitTableColumnOrderKeys);
    }

    @Provides
    @Named("SummitExternalHoldingWidget")
    public ExternalHoldingWidget summitExternalHoldingWidget(
            Provider<ExternalHoldingContext> externalHoldingContextProvider,
            RequestTokenFactory requestTokenFactory,
            @Named("SummitTableColumnOrderManager") TableColumnOrderManager summitTableColumnOrderManager) {
        // Giving this widget the summit manager keeps its table ordering under the same save and
        // load as the summit tabs.
        return new ExternalHoldingWidget(
                externalHoldingContextProvider,
                requestTokenFactory,
                summitTableColumnOrderManager);
    }

    /**
     * Unscoped: each injection point gets its own table, and the two names keep the open and
     * completed tables apart.
     */
    @Provides
    @Named("OpenTransactionsTable")
    public SummitTransactionSumaryTable openTransActionsView() {
        return new SummitTransactionSumaryTable();
    }

    @Provides
    @Named("CompletedTransactionsTable")
    public SummitTransactionSumaryTable closedTransActionsView() {
        return new SummitTransactionSumaryTable();
    }
}
