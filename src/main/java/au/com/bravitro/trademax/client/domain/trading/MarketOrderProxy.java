/*
 * Links a market order id to its order proxy through two bindable properties.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.ObjectProperty;

public interface MarketOrderProxy extends BaseEntityProxy {
    ObjectProperty<Integer> idProperty();
    ObjectProperty<OrderProxy> orderProperty();
}
