/*
 * Aggregate financial view of an account: statistics, available-to-spend figures, an osFinItemsIn
 * value, a settFXCode and a list of transactions.
 */
package au.com.bravitro.trademax.client.domain.broker;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface BrokerFinancialDataProxy extends BaseEntityProxy {
    /**
     * Nested proxies sit in ObjectProperty holders, so replacing one fires a change here, while
     * edits inside it fire only on its own properties.
     */
    ObjectProperty<BrokerAccountStatisticsProxy> accountStatisticsProperty();
    ObjectProperty<BrokerAvailableToSpendProxy> availableToSpendProperty();
    StringProperty osFinItemsInProperty();
    StringProperty settFXCodeProperty();
    ListProperty<BrokerTransactionProxy> transactionsProperty();
}
