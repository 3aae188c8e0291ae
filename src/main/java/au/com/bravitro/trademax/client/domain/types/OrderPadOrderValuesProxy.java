/*
 * Gives the order pad values for one destination, market and client order type: a list of time
 * validities and the default one among them.
 */
package au.com.bravitro.trademax.client.domain.types;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import java.util.List;

public interface OrderPadOrderValuesProxy extends BaseEntityProxy {
    OrderDestinationTypeProxy getOrderDestinationType();
    ExchangeMarket getExchangeMarket();
    ClientOrderTypeProxy getClientOrderType();
    List<TimeValidityTypeProxy> getTimeValidities();
    TimeValidityTypeProxy getDefaultTimeValidity();
}
