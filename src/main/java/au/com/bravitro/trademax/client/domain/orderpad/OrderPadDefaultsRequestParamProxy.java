/*
 * Groups the parameters of an order pad defaults request, each as an ObjectProperty: account id,
 * exchange market, order legs, side, client order type and order destination type.
 */
package au.com.bravitro.trademax.client.domain.orderpad;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.types.ClientOrderTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import java.util.List;
import javafx.beans.property.ObjectProperty;

public interface OrderPadDefaultsRequestParamProxy extends BaseEntityProxy {
    ObjectProperty<AccountIdProxy> accountIdProperty();
    ObjectProperty<ExchangeMarket> exchangeMarketProperty();
    /**
     * legs is an ObjectProperty holding a plain List, unlike the ListProperty members elsewhere,
     * so listeners fire only when the whole list is replaced, not when its entries change.
     */
    ObjectProperty<List<OrderLegProxy>> legsProperty();
    ObjectProperty<SideTypeProxy> sideProperty();
    ObjectProperty<ClientOrderTypeProxy> orderTypeProperty();
    ObjectProperty<OrderDestinationTypeProxy> orderDestinationTypeProperty();
}
