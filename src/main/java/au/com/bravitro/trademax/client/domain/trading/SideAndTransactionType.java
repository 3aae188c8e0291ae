/*
 * Exposes an order's side and its credit or debit transaction type as read-only properties.
 * Callers can observe them but cannot set them.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import javafx.beans.property.ReadOnlyProperty;

public interface SideAndTransactionType {
    ReadOnlyProperty<SideTypeProxy> orderSideProperty();

    ReadOnlyProperty<TransactionTypeProxy> transactionTypeProperty();
}
