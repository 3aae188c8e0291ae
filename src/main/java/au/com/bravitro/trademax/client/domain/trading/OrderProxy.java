/*
 * Exposes an order's nullable Integer id, its account and its client reference, each as a bindable
 * property.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface OrderProxy extends BaseEntityProxy {
    ObjectProperty<Integer> idProperty();
    ObjectProperty<AccountProxy> accountProperty();
    StringProperty clientReferenceProperty();
}
