/*
 * Guice module whose configure is empty, so every binding comes from the provider methods. One
 * singleton column order manager, named "BrokerTableColumnOrderManager", is seeded with every
 * broker table key plus the external portfolio key. The external holdings widget and both
 * transaction views are handed that same instance, so all broker tables keep their column orders
 * in one store, which BrokerWidget loads on init and writes back before the context saves. The
 * widget and view providers have no singleton scope, so each injection point gets a new instance.
 */
package au.com.bravitro.trademax.client.widget.broker;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.service.ExternalHoldingContext;
import au.com.bravitro.trademax.client.widget.broker.financials.TransactionView;
import au.com.bravitro.trademax.client.widget.external.portfolio.ExternalHoldingWidget;
import au.com.bravitro.trademax.client.widget.external.portfolio.table.PortfolioTableConfig;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class BrokerModule extends AbstractModule {

  @Override
  protected void configure() {

  }

  @Provides
  @Singleton
  @Named ( "BrokerTableColumnOrderManager" )
  TableColumnOrderManager brokerTableColumnOrderManager() {
    // Keys follow enum declaration order, with the external portfolio key appended last: 13 broker
    // constants plus 1 gives 14 keys.
    List<String> brokerTableColumnOrderKeys = Arrays.stream(BrokerWidgetTableConfig.values())
            .map(BrokerWidgetTableConfig::getValue)
            .collect(Collectors.toList());
    brokerTableColumnOrderKeys.add(PortfolioTableConfig.EXTERNAL_PORTFOLIO_TABLE_ORDERING_KEY.getValue());
    return new TableColumnOrderManager(
        brokerTableColumnOrderKeys
    );
  }

  /**
   * Not a singleton, so each injection builds a fresh widget, but it shares the singleton manager.
   */
  @Provides
  @Named ( "BrokerExternalHoldingWidget" )
  public ExternalHoldingWidget brokerExternalHoldingsWidget(
      Provider<ExternalHoldingContext> externalHoldingContextProvider, RequestTokenFactory requestTokenFactory,
      @Named ( "BrokerTableColumnOrderManager" ) TableColumnOrderManager brokerTableColumnOrderManager) {
    return new ExternalHoldingWidget(externalHoldingContextProvider, requestTokenFactory, brokerTableColumnOrderManager);
  }

  @Provides
  @Named ( "OpenTransactionsView" )
  public TransactionView openTransActionsView(
      @Named ( "BrokerTableColumnOrderManager" ) TableColumnOrderManager brokerTableColumnOrderManager) {
    // Open and completed views get the same manager but different keys, so each table keeps its
    // own ordering within it.
    return new TransactionView(brokerTableColumnOrderManager, BrokerWidgetTableConfig.BROKER_FINANCIAL_TRANSACTIONS_OPEN_TRANSACTIONS_TABLE_ORDERING_KEY.getValue());
  }

  @Provides
  @Named ( "CompletedTransactionsView" )
  public TransactionView closedTransActionsView(
      @Named ( "BrokerTableColumnOrderManager" ) TableColumnOrderManager brokerTableColumnOrderManager) {
    return new TransactionView(brokerTableColumnOrderManager, BrokerWidgetTableConfig.BROKER_FINANCIAL_TRANSACTIONS_COMPLETED_TRANSACTIONS_TABLE_ORDERING_KEY.getValue());
  }

}
