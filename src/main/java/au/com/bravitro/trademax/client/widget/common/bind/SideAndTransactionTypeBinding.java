/*
 * Exposes a side property and a transaction type property together as one observable value. The
 * constructor binds to both properties, so a change in either invalidates the binding and notifies
 * its invalidation listeners. computeValue always returns the same wrapper, and that wrapper's
 * accessors return the original properties, so readers see their current values.
 */
package au.com.bravitro.trademax.client.widget.common.bind;

import au.com.bravitro.trademax.client.domain.trading.SideAndTransactionType;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ReadOnlyProperty;

public class SideAndTransactionTypeBinding extends ObjectBinding<SideAndTransactionType> {

    private final SideAndTransactionType value;

    public SideAndTransactionTypeBinding(final ReadOnlyProperty<SideTypeProxy> orderSide, final ReadOnlyProperty<TransactionTypeProxy> transactionType) {
        bind(orderSide, transactionType);
        value = new SideAndTransactionType() {
            @Override
            public ReadOnlyProperty<SideTypeProxy> orderSideProperty() {
                return orderSide;
            }

            @Override
            public ReadOnlyProperty<TransactionTypeProxy> transactionTypeProperty() {
                return transactionType;
            }
        };

    }

    @Override
    protected SideAndTransactionType computeValue() {
        return value;
    }
}
